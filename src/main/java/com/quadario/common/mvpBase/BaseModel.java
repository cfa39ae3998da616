package com.quadario.common.mvpBase;

/**
 * Base of every screen's model; the models add their own state where they need any.
 */
public class BaseModel {
}
