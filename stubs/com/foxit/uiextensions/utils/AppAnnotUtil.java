// Stand-in for the Foxit PDF SDK (UI extensions): annotation helpers. Each annotation of a page is
// one object in this stand-in, so the same annotation is the same reference.
package com.foxit.uiextensions.utils;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

import com.foxit.sdk.pdf.annots.Annot;

public class AppAnnotUtil {
    /** The dashes of a selection outline. */
    public static PathEffect getAnnotBBoxPathEffect() {
        return new DashPathEffect(new float[]{2, 2}, 0);
    }

    public static boolean equals(Annot annot, Annot other) {
        return annot != null && annot == other;
    }

    /** Annotations already come typed (Screen and so on) from their page, so this is the same one. */
    public static Annot createAnnot(Annot annot) {
        return annot;
    }
}
