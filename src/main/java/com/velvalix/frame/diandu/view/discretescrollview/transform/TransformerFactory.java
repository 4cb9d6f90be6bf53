package com.velvalix.frame.diandu.view.discretescrollview.transform;

import android.view.View;

/**
 * Builds item transformers: with scale(s), the centred item keeps full size and an item one
 * place away is drawn at s.
 */
public class TransformerFactory {

    public static class Builder {

        private float minScale = 1f;

        public Builder scale(float minScale) {
            this.minScale = minScale;
            return this;
        }

        public ItemTransformer build() {
            // Copied so later scale() calls on the builder do not change transformers already
            // built.
            final float min = minScale;
            return new ItemTransformer() {
                @Override
                public void transformItem(View item, float position) {
                    // Pivot at the item's centre so it shrinks in place and stays centred in its
                    // slot.
                    item.setPivotX(item.getWidth() / 2f);
                    item.setPivotY(item.getHeight() / 2f);
                    // Linear in distance: with min 0.8, position 0.5 gives 1 - 0.2 * 0.5 = 0.9,
                    // position 0 gives 1 and position ±1 gives 0.8.
                    float scale = 1f - (1f - min) * Math.abs(position);
                    item.setScaleX(scale);
                    item.setScaleY(scale);
                }
            };
        }
    }
}
