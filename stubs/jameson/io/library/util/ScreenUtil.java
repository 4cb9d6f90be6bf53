// Small working replacement for jameson.io.library.util.ScreenUtil (a card-gallery helper library
// that no registry serves): the one helper the code calls, dp to px.
package jameson.io.library.util;

import android.content.Context;

public class ScreenUtil {

    public static int dip2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
