/*
 * Image view that paints its bitmap through a BitmapShader, clipped to a circle when type is 0 or
 * to a rounded rectangle when type is 1, with an optional border stroke. Every image setter turns
 * the content into a Bitmap and calls updateShader. updateShader sets up both paints, the bounds
 * and the radii, and updateMatrix then scales the shader to cover the area and centres it. Size,
 * type and border-width changes rebuild the same state. Setup asked for before the constructor
 * finishes is deferred until markReady, and the scale type stays CENTER_CROP.
 */
package com.quadario.common.weight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quadario.common.R;

@SuppressLint("AppCompatCustomView")
public class CircleImageView extends ImageView {

    private static final ImageView.ScaleType DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_CROP;
    private static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;


    private final RectF innerBounds = new RectF();
    private final RectF outerBounds = new RectF();

    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();

    private Bitmap bitmap;
    private BitmapShader shader;
    private int viewSize;

    private int bitmapWidth;
    private int bitmapHeight;

    private float outerRadius;
    private float innerRadius;

    private int cornerRadius = 10;
    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    /**
     * ready turns true at the end of the constructor; pendingSetup records an updateShader call
     * that came earlier and was skipped.
     */
    private boolean ready;
    private boolean pendingSetup;

    /**
     * 0 draws a circle and forces a square measure, 1 draws a rounded rectangle, and any other
     * value draws nothing.
     */
    private int type;


    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyleAttr, 0);
        type = typedArray.getInt(R.styleable.CircleImageView_type,0);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.CircleImageView_round_Radius, 10);
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        borderColor = typedArray.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
        typedArray.recycle();
        // ImageView's own constructor can set an image before this class's fields, paints
        // included, are initialised, so that setup waits until here.
        markReady();

    }

    private void markReady() {
        // The override below never passes a value on to ImageView, so the platform scale type is
        // set here through super.
        super.setScaleType(DEFAULT_SCALE_TYPE);
        ready = true;
        if (pendingSetup) {
            updateShader();
            pendingSetup = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if( type == 0) { //设置成圆形
            // The smaller side wins: a measured 120x80 becomes 80x80, and viewSize feeds the scale
            // in updateMatrix.
            viewSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(viewSize, viewSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }
        if(type == 1){ // 圆角
            canvas.drawRoundRect(innerBounds, cornerRadius, cornerRadius, imagePaint);
            if (borderWidth != 0) {
                // The stroke is centred on outerBounds, which is inset by half the border, so the
                // radius grows by half the border in integer division: a width of 5 adds 2.
                canvas.drawRoundRect(outerBounds, cornerRadius + borderWidth / 2, cornerRadius + borderWidth / 2, borderPaint);
            }
        }else if(type == 0){ // 圆形
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius, imagePaint);
            if (borderWidth != 0) {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, outerRadius, borderPaint);
            }
        }
    }

    private void updateShader() {
        // Deferred instead of run, since before markReady the paints and bounds may not be
        // initialised.
        if (!ready) {
            pendingSetup = true;
            return;
        }

        if (bitmap == null) {
            return;
        }

        shader = new BitmapShader(bitmap,Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imagePaint.setAntiAlias( true );
        imagePaint.setShader( shader );
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        // Depends on the laid-out size, which is zero before the first layout; onSizeChanged runs
        // this again once the size is known.
        outerBounds.set(0, 0, getWidth(), getHeight());
        innerBounds.set(borderWidth, borderWidth, outerBounds.width() - borderWidth, outerBounds.height()-borderWidth);
        if(type == 0) {
            //设置圆形
            outerRadius = (outerBounds.width() - borderWidth) / 2f;
            innerRadius = innerBounds.width() / 2f;
        }else if(type == 1){

            // Insets the outline by half the border so that the stroke, drawn centred on it, stays
            // inside the view.
            outerBounds.set(borderWidth / 2, borderWidth / 2, outerBounds.width() - borderWidth / 2, outerBounds.height() - borderWidth / 2);

        }
        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        float scale = 1.0F;
        float widthRatio = 1.0F;
        float heightRatio = 1.0F;
        // The larger ratio fills the area on both axes and crops the rest, as CENTER_CROP does;
        // types other than 0 and 1 keep scale 1.
        if(type == 0){
            // Taking the larger of the two ratios covers both axes: viewSize 100 with a 200x100
            // bitmap gives scale 1.
            widthRatio = (float)viewSize * 1.0F / (float)bitmapWidth;
            heightRatio = (float)viewSize * 1.0F / (float)bitmapHeight;
            scale = Math.max(widthRatio, heightRatio);
        }else if(type == 1){
            widthRatio = (float)getWidth() * 1.0F / (float)bitmapWidth;
            heightRatio = (float)getHeight() * 1.0F / (float)bitmapHeight;
            scale = Math.max(widthRatio, heightRatio);
        }
        float dx = 0.0F;
        float dy = 0.0F;
        // Center the scaled bitmap inside the inner bounds
        if (widthRatio > heightRatio) {
            dy = (this.innerBounds.height() - (float) this.bitmapHeight * scale) * 0.5F;
        } else {
            dx = (this.innerBounds.width() - (float) this.bitmapWidth * scale) * 0.5F;
        }

        this.shaderMatrix.set(null);
        this.shaderMatrix.setScale(scale, scale);
        // Offsets are truncated to whole pixels and moved by borderWidth, so the image lines up
        // with innerBounds instead of the view edge.
        this.shaderMatrix.postTranslate((float) ((int) (dx + 0.5F)) + borderWidth, (float) ((int) (dy + 0.5F)) + borderWidth);
        this.shader.setLocalMatrix(this.shaderMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    public int getType() {
        return type;
    }

    /**
     * Triggers a new measure pass; for type 0 the view then becomes square. The size may stay the
     * same, with no onSizeChanged to follow, so the bounds, radii and matrix are rebuilt here.
     */
    public void setType(int type) {
        if( this.type == type){
            return;
        }
        this.type = type;
        requestLayout();
        viewSize = Math.min(getWidth(), getHeight());
        updateShader();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        // A colour change alters no geometry, so a redraw is enough.
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        // A new width moves the bounds, the radii and the image offset, so the full setup runs
        // again.
        updateShader();
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any type other than CENTER_CROP is rejected; CENTER_CROP itself is accepted and ignored
        // since it is already in force.
        if (scaleType != DEFAULT_SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // ImageView resolves the resource into a drawable first, so the bitmap is taken from
        // getDrawable afterwards.
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                // A 1x1 bitmap is enough for a solid colour, and serves a drawable with no size of
                // its own (a shape or gradient); the shader scaling stretches it over the bounds.
                bitmap = Bitmap.createBitmap(1, 1, DEFAULT_BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), DEFAULT_BITMAP_CONFIG);
            }

            // The drawable is stretched to the bitmap size and drawn into it, which gives the
            // pixels the shader samples.
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
