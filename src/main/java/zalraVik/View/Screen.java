package zalraVik.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class Screen {

    public static final int STATUS_BAR_VISIBLE = 0;
    public static final int STATUS_BAR_INVISIBLE = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * Sticky immersive mode: bars revealed by a swipe hide again by themselves. The layout flags
     * keep the content from resizing when the bars come and go.
     */
    public static final int STATUS_BAR_GONE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * -1 means unknown, 1 means a navigation bar is present and 0 means it is absent. It is
     * detected once per process from the first view's context.
     */
    private static int iIsHasNavBar = -1;

    /**
     * Método para ajustar el visibility de la barra de estado/navegación.
     *
     * @param view Vista base.
     * @param iStatusBar Mascara de visibility.
     */
    public static void setStatusBar(final View view, final int iStatusBar) {

        if (-1 ==  iIsHasNavBar) {

            iIsHasNavBar = getHasNavBar(view.getContext());
        }

        // Without a detected navigation bar the mask is never applied.
        if (1 ==  iIsHasNavBar)
            view.setSystemUiVisibility(iStatusBar);
    }

    /**
     * Método para reaplicar el visibility de la barra de estado/navegación cada vez que cambie.
     *
     * @param view Vista base.
     * @param iStatusBar Mascara de visibility.
     */
    @SuppressLint("InlinedApi")
    public static void setStatusBarChange(final View view, final int iStatusBar) {

        if (-1 ==  iIsHasNavBar) {

            iIsHasNavBar = getHasNavBar(view.getContext());
        }

        // Replaces any earlier listener on the view and reapplies the mask each time the system
        // changes the bars' visibility.
        if (1 ==  iIsHasNavBar)
            view.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    view.setSystemUiVisibility(iStatusBar);
                }
            });
    }

    private static int getHasNavBar (Context context) {

        Resources res = context.getResources();
        final int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when the framework resource is missing. On-screen bars are then
        // assumed only when neither a permanent menu key nor a back key exists.
        return ((0 < id)
                ? res.getBoolean(id)
                : (!ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))) ? 1 : 0;
    }
}
