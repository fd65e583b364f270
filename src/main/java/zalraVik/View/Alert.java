/*
 * Wraps Android's AlertDialog as a reusable alert whose subclasses receive the button the user
 * pressed through onSelectOption. Public error, warning and information calls choose a title and
 * an option sum, then funnel into the five-argument show. That method builds the dialog, records
 * the alert type in iAlert and turns the option sum into buttons. The static status bar mask set
 * through setStatusBar is shared by every instance and applied through Screen after each dialog
 * appears.
 */
package zalraVik.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import info.jalvorix.taxi.R;

public abstract class Alert {

    /**
     * Alert types passed as the first argument of onSelectOption, taken from the icon of the last
     * dialog shown.
     */
    public static final int ALERT_ERROR = 1;
    public static final int ALERT_WARNING = 2;
    public static final int ALERT_INFORMATION = 4;
    /**
     * Option values are added together by callers; show splits the sum by subtracting them from
     * the largest down to the smallest.
     */
    public static final int OPTION_OK = 1;
    public static final int OPTION_CANCEL = 2;
    public static final int OPTION_RETRY = 4;
    public static final int OPTION_IGNORE = 8;
    public static final int OPTION_NOT_NOW = 22;

    /**
     * Needed to build the dialog and to resolve title and button strings.
     */
    private Context oContext;

    /**
     * Holds Integer.MIN_VALUE until the first show; button listeners read this field when clicked,
     * so they report the type set by the latest show on this instance.
     */
    private int iAlert;

    /**
     * -1 means no mask has been set, which leaves each dialog's window flags and system bars
     * untouched.
     */
    private static int iStatusBar = -1;

    public Alert(Context context) {

        oContext = context;
        iAlert = Integer.MIN_VALUE;
    }

    /**
     * Fija las opciones de la barra de estado a usar en los mensajes.
     *
     * @param iStatusBarOpt Opcciones de status bar (ver Screen).
     */
    public static void setStatusBar(int iStatusBarOpt) {

        iStatusBar = iStatusBarOpt;
    }

    /**
     * Muestra un alerta de error con el mensaje indicado.
     *
     * @param sMessage
     */
    public void error(String sMessage) {

        show(R.string.titleAlertError, sMessage, OPTION_OK);
    }

    /**
     * Muestra un alerta de aviso del sistema con el mensaje indicado.
     *
     * @param sMessage
     */
    public void warning(String sMessage) {

        // OPTION_OK + OPTION_CANCEL sums to 3, giving an OK and a Cancel button.
        show(R.string.titleAlertWarning, sMessage, OPTION_OK + OPTION_CANCEL);
    }

    public void information(String sTitle, String sMessage) {

        information(R.drawable.information, sTitle, sMessage);
    }

    public void information(int iIcon, String sTitle, String sMessage) {

        show(iIcon, sTitle, sMessage, OPTION_OK + OPTION_CANCEL, null);
    }

    /**
     * Muestra un alerta de aviso del sistema con el mensaje indicado.
     *
     * @param sMessage
     * @param iOption
     */
    public void warning(String sMessage, int iOption) {

        show(R.string.titleAlertWarning, sMessage, iOption);
    }

    public void warning(String sMessage, int iOption, View oView) {

        show(R.string.titleAlertWarning, sMessage, iOption, oView);
    }

    private void show(int id_title, String message, int option) {

        show(id_title, message, option, null);
    }

    /**
     * Muestra un alerta según las opciones seleccionadas.
     *
     * @param id_title id del recurso string con el título del grupo de alert.
     * @param message mensaje a mostrar.
     * @param option Sumatoria de opciones.
     */
    @SuppressLint("InlinedApi")
    private void show(int id_title, String message, int option, View view) {

        // Title resources other than the error and warning titles leave the icon at 0, which the
        // next show handles in its default branch as an information alert.
        int iIcon = 0;
        switch (id_title) {
            case R.string.titleAlertError:
                iIcon = R.drawable.close_octagon;
                break;
            case R.string.titleAlertWarning:
                iIcon = R.drawable.alert;
                break;
        }

        show(iIcon, oContext.getString(id_title), message, option, view);
    }

    /**
     * Muestra un alerta según las opciones seleccionadas.
     *
     * @param iIcon id del drawable con el icono a mostrar.
     * @param sTitle título del alert.
     * @param sMessage mensaje a mostrar.
     * @param iOption Sumatoria de opciones.
     */
    @SuppressLint("InlinedApi")
    private void show(int iIcon, final String sTitle, final String sMessage, int iOption, View oView ) {

        final AlertDialog oAlertDialog;
        final AlertDialog.Builder oAlertDialogBuilder;

        oAlertDialogBuilder = new AlertDialog.Builder(oContext, R.style.DialogAlert);
        oAlertDialogBuilder.setTitle(sTitle);
        // Newlines become <br> because HTML parsing does not keep raw line breaks; a null message
        // throws NullPointerException here.
        oAlertDialogBuilder.setMessage((Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ? fromHtmlPreNougat(sMessage.replace("\n", "<br>"))
                : fromHtmlPostNougat(sMessage.replace("\n", "<br>")));
        // Not cancelable and the key listener consuming BACK together mean the dialog closes only
        // through one of its buttons, so onSelectOption is always the way out.
        oAlertDialogBuilder.setCancelable(false);
        if (null != oView)
            oAlertDialogBuilder.setView(oView);
        oAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg1) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                return false;
            }
        });

        switch (iIcon) {
            case R.drawable.alert:
                oAlertDialogBuilder.setIcon(iIcon);
                iAlert = ALERT_WARNING;
                break;
            case R.drawable.close_octagon:
                oAlertDialogBuilder.setIcon(iIcon);
                iAlert = ALERT_ERROR;
                break;
            case R.drawable.information:
                oAlertDialogBuilder.setIcon(iIcon);
                iAlert = ALERT_INFORMATION;
                break;
            // Any unknown icon is still set and treated as an information alert.
            default:
                oAlertDialogBuilder.setIcon(iIcon);
                iAlert = ALERT_INFORMATION;
                break;
        }

        // Example: a sum of 3 skips NOT_NOW, IGNORE and RETRY, adds Cancel and leaves 1, then adds
        // OK and leaves 0.
        if (OPTION_NOT_NOW <= iOption) {
            oAlertDialogBuilder.setNegativeButton(oContext.getString(R.string.buttonAlertNotNow),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onSelectOption(iAlert, OPTION_NOT_NOW);
                        }
                    });
            iOption -= OPTION_NOT_NOW;
        }

        if (OPTION_IGNORE <= iOption) {
            // The builder keeps one negative and one positive button, so when several negative
            // options are requested the one set later (Cancel after Ignore after Not now) is the
            // one shown.
            oAlertDialogBuilder.setNegativeButton(oContext.getString(R.string.buttonAlertIgnore),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onSelectOption(iAlert, OPTION_IGNORE);
                        }
                    });
            iOption -= OPTION_IGNORE;
        }
        if (OPTION_RETRY <= iOption) {
            oAlertDialogBuilder.setPositiveButton(oContext.getString(R.string.buttonAlertRetry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onSelectOption(iAlert, OPTION_RETRY);
                        }
                    });
            iOption -= OPTION_RETRY;
        }
        if (OPTION_CANCEL <= iOption) {
            oAlertDialogBuilder.setNegativeButton(oContext.getString(R.string.buttonAlertCancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onSelectOption(iAlert, OPTION_CANCEL);
                        }
                    });
            iOption -= OPTION_CANCEL;
        }
        if (OPTION_OK <= iOption) {
            oAlertDialogBuilder.setPositiveButton(oContext.getString(R.string.buttonAlertOk),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onSelectOption(iAlert, OPTION_OK);
                        }
                    });
            iOption -= OPTION_OK;
        }
        oAlertDialog = oAlertDialogBuilder.create();

        // The window is made not focusable before it appears, so showing it does not take focus
        // before the status bar mask is applied to its decor view.
        if (-1 < iStatusBar)
            oAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        oAlertDialog.show();

        // Focus is given back after the mask is applied so the dialog's buttons can receive input.
        if (-1 < iStatusBar) {

            Screen.setStatusBar(oAlertDialog.getWindow().getDecorView(), iStatusBar);
            oAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Metodo para devolver la opcion seleccionada por el usuario.
     *
     * @param iAlert Indicador del tipo de alert. Entrada {ALERT_ERROR | ALERT_WARNING | ALERT_INFORMATION}
     * @param iOption Indicador de opcion seleccionada. Entrada {OPTION_OK | OPTION_CANCEL | OPTION_RETRY | OPTION_IGNORE | OPTION_NOT_NOW}
     */
    abstract public void onSelectOption(int iAlert, int iOption);

    /**
     * Single-argument fromHtml, used only below API 24, where the flagged overload does not exist.
     */
    @SuppressWarnings("deprecation")
    private Spanned fromHtmlPreNougat(String sText) {

        return Html.fromHtml(sText);
    }

    private Spanned fromHtmlPostNougat(String sText) {

        // Compact mode separates block elements with single line breaks.
        return Html.fromHtml(sText, Html.FROM_HTML_MODE_COMPACT);
    }
}
