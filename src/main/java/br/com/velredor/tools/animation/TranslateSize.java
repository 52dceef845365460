/*
 * Eases a view's layout width, height or both toward target sizes, rewriting the view's layout
 * params and requesting layout on every frame. At least one target must be set with setWidth or
 * setHeight before the animation starts; an unset dimension is left alone.
 */
package br.com.velredor.tools.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TranslateSize extends Animation {

    /**
     * The view's own layout params object, changed in place so requestLayout applies the new size.
     */
    ViewGroup.LayoutParams params;
    private View view;
    private Integer height;
    private Integer width;

    public TranslateSize(View view) {
        this.view = view;
        this.params = view.getLayoutParams();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The scale eases from 0 at t=0 to 1 at t=1 (cos π/2 + 0.5 and cos 2π/2 + 0.5), so the
        // final frame lands on the target.
        double scale = (Math.cos((interpolatedTime + 1.0f) * Math.PI) / 2.0f) + 0.5f;

        int currentHeight = view.getHeight();
        int currentWidth = view.getWidth();

        // Each frame starts from the view's current laid-out size, not the starting size. For
        // example, with current width 100 and target 300 at t=0.5, the scale is 0.5 and the width
        // becomes 100 + 200 × 0.5 = 200, while t=1 gives exactly the target.
        if (height == null) {
            int newWidth = (int) (currentWidth - (currentWidth - width) * scale);
            params.width = newWidth;
        } else if (width == null) {
            int newHeight = (int) (currentHeight - (currentHeight - height) * scale);
            params.height = newHeight;
        } else {
            int newWidth = (int) (currentWidth - (currentWidth - width) * scale);
            int newHeight = (int) (currentHeight - (currentHeight - height) * scale);
            params.height = newHeight;
            params.width = newWidth;
        }
        view.requestLayout();
        // On the last frame the animation removes itself from the view.
        if (interpolatedTime == 1.0f) {
            view.clearAnimation();
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Tells the framework that this animation changes the view's layout bounds.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
