/*
 * These Android Animation subclasses each do all of their work in applyTransformation, where the
 * interpolated time blends a start value toward an end value in a straight line. GenericAnimation
 * passes the time to a callback. MatrixAnimation writes into the Transformation's matrix, while
 * SlideAnimation and ZoomAnimation set properties on a view directly. Slide and Zoom read their
 * start values from the view when they are constructed, so they should be built just before they
 * are started.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.altero.pugpig.util.RunnableWith;

public class PPAnimation {
    public static class GenericAnimation extends Animation {
        private final RunnableWith<Float> animationStep;
        public GenericAnimation(long duration, RunnableWith<Float> step, final Runnable completion) {
            animationStep = step;
            setDuration(duration);
            // A listener is attached only when a completion is given, and that completion runs
            // when the animation ends.
            if (completion != null) {
                setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        completion.run();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The callback receives the interpolated time for each frame and leaves the
            // Transformation unchanged.
            animationStep.run(interpolatedTime);
        }
    }
    public static class MatrixAnimation extends Animation {
        private final float[] from = new float[9];
        private final float[] to = new float[9];
        public MatrixAnimation(Matrix from, Matrix to) {
            // The nine values are copied into arrays now, so changes made later to the source
            // matrices do not alter the animation.
            from.getValues(this.from);
            to.getValues(this.to);
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Matrix matrix = t.getMatrix();
            // Indices 0, 2 and 5 are scale X, translate X and translate Y. Scale X is used for
            // both axes, and any skew or perspective is dropped. For example, a scale going from 1
            // to 2 gives 1.5 at time 0.5.
            float zoom = from[0] + interpolatedTime * (to[0] - from[0]);
            float tx = from[2] + interpolatedTime * (to[2] - from[2]);
            float ty = from[5] + interpolatedTime * (to[5] - from[5]);
            // The translation is applied after the scale, so it stays in unscaled pixels.
            matrix.setScale(zoom, zoom);
            matrix.postTranslate(tx, ty);
        }
    }
    public static class SlideAnimation extends Animation {
        private final float fromX;
        private final float toX;
        private final View view;
        public SlideAnimation(View v, float toX) {
            view = v;
            // The start position is the view's translation at construction time, not at the moment
            // the animation starts.
            fromX = v.getTranslationX();
            this.toX = toX;
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // For example, fromX 0 and toX 300 at time 0.25 give a translation of 75.
            float x = fromX + interpolatedTime * (toX - fromX);
            view.setTranslationX(x);
        }
    }
    public static class ZoomAnimation extends Animation {
        private final View view;
        private final float fromX;
        private final float fromY;
        private final float toX;
        private final float toY;
        private final float fromScale;
        private final float toScale;
        public ZoomAnimation(View view, float scale, Point preserving) {
            this.view = view;
            fromX = view.getTranslationX();
            fromY = view.getTranslationY();
            // The target translation places the view's centre at the preserving point. For
            // example, a width of 400 and preserving.x of 300 give toX = 100, and a null point
            // keeps the current translation.
            toX = preserving != null ? preserving.x - 0.5f * view.getWidth() : fromX;
            toY = preserving != null ? preserving.y - 0.5f * view.getHeight() : fromY;
            // Only scale X is read as the start scale, because both axes are set to the same value
            // each frame.
            fromScale = view.getScaleX();
            toScale = scale;
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float translationX = fromX + interpolatedTime * (toX - fromX);
            float translationY = fromY + interpolatedTime * (toY - fromY);
            float scale = fromScale + interpolatedTime * (toScale - fromScale);
            view.setTranslationX(translationX);
            view.setTranslationY(translationY);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
