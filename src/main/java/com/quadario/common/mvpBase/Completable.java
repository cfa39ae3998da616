/*
 * A one-method contract presenters can query before delivering a result.
 */
package com.quadario.common.mvpBase;

/**
 * A presenter's view. isComplete() tells whether the view is still alive to take results.
 */
public interface Completable<P> {
    boolean isComplete();
}
