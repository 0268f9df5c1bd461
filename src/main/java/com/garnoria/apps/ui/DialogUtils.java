/*
 * Builds the app's dialogs: stock AlertDialog confirmations, errors, alerts and info boxes,
 * single- and multi-choice pickers, a progress dialog, and custom-layout confirm, alert and
 * password dialogs. Overloads without a context argument build on the activity held by Idm, so one
 * must be set first. The pickers and showInfoDialog return an unshown builder for the caller to
 * show. The confirmation, error, alert, info, progress and custom-layout methods show their dialog
 * before returning. Choices flow back through the nested selection interfaces. The custom-layout
 * dialogs report through DialogActionCallBack, passing null, text or "close" as the value so a
 * caller can tell which control closed them.
 */
package com.garnoria.apps.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.core.R;
import com.garnoria.apps.core.Idm;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {

    /**
     * Uses Idm's current activity as the dialog context.
     */
    public static void showConfirmation(String title, String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        showConfirmation(title, msg, okListener, cancelListener, Idm.getActivity());
    }

    /**
     * Either listener may be null; the dialog still closes after its button is tapped.
     */
    public static void showConfirmation(String title, String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Not cancelable, so back presses are ignored and only OK closes it. Uses the app's own error
     * icon instead of the system alert icon.
     */
    public static void showError(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Idm.getActivity());
        builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setTitle(title)
                .setIcon(R.drawable.ic_error);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * The title is applied only when non-null, so passing null shows the message without a title.
     */
    public static void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Idm.getActivity());
        builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        if (title != null)
            builder.setTitle(title);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * okListener runs on OK. Because the dialog is not cancelable, that button is the only way to
     * close it.
     */
    public static void showAlert(String title, String msg, final DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Idm.getActivity());
        builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, okListener)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showInfo(String title, String msg) {

        AlertDialog.Builder builder = showInfoDialog(title, msg);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns the configured builder without creating or showing it, so a caller can add buttons
     * or listeners first. showInfo is the create-and-show shortcut.
     */
    public static AlertDialog.Builder showInfoDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Idm.getActivity());
        builder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_info);
        return builder;
    }

    /**
     * Collects each pair's first element in list order, so index i of the result labels item i. A
     * null list throws NullPointerException.
     */
    public static CharSequence[] getFirst(List<Pair<String, String>> list){
        List<String> l = new ArrayList<String>();
        for(Pair<String, String> p:list){
            l.add(p.first);
        }
        return l.toArray(new CharSequence[l.size()]);
    }

    /**
     * Produces the same labels as getFirst, but as a List for the multiChoice overloads.
     */
    public static List<String> getPairListName(List<Pair<String, String>> list){
        List<String> l = new ArrayList<String>();
        for(Pair<String, String> p:list){
            l.add(p.first);
        }
        return l;
    }

    /**
     * With null items, the builder gets neither a title nor a list. A selected value of -1 leaves
     * every row unchecked. Tapping row 1 of [(Kitchen,k1),(Hall,h2)] calls selectionDone("Hall",
     * 1, "h2") and dismisses. callback must be non-null once a row is tapped.
     */
    static public AlertDialog.Builder singleChoice(String title,
                                                     final List<Pair<String,String>> items,
                                                     int selected, //-1 = not selected
                                                     final OnSingleItemWithIdSelected callback){

        // Themes the picker with the app's IDM_Dialog2 style.
        final AlertDialog.Builder ab = new AlertDialog.Builder(new ContextThemeWrapper(Idm.getActivity(), R.style.IDM_Dialog2));

            if(items != null)
                ab.setTitle(title).setSingleChoiceItems(getFirst(items), selected, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.selectionDone(items.get(which).first, which,items.get(which).second);
                        dialog.dismiss();
                    }
                });
        return ab;
    }

    static public AlertDialog.Builder singleChoice(String title,
                                                     final CharSequence[] items,
                                                     int selected, //-1 = not selected
                                                     final OnSingleItemSelected callback){

        final AlertDialog.Builder ab = new AlertDialog.Builder(new ContextThemeWrapper(Idm.getActivity(), R.style.IDM_Dialog2));

        // The title is set only when items is non-null, so a title with null items still yields an
        // empty builder.
        if(title != null || items != null) {
            if(items != null)
                ab.setTitle(title).setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the row label and index, then dismisses, so one tap both chooses
                        // and closes.
                        callback.selectionDone(items[which].toString(), which);
                        dialog.dismiss();
                    }
                });
        }
        return ab;
    }

    static public AlertDialog.Builder multiChoice(String title,
            final CharSequence[] items,
            final CharSequence[] selected,
                                                    final OnMultiItemsSelected callback){
        // Converts both arrays to string lists. A null selected stays null and means nothing is
        // preselected.
        return multiChoice(title,toStringList(items), toStringList(selected), callback);
    }

    static public AlertDialog.Builder multiChoice(List<Pair<String, String>> list,
                                                  List<String> selected,
                                                  String title,
                                                  final OnMultiItemsSelected callback){
        // Uses each pair's first element as the label; the ids in second are not passed on.
        return multiChoice(title, getPairListName(list), selected, callback);
    }

    static public AlertDialog.Builder multiChoice(String title,
                                                    final List<String> items,
                                                    final List<String> selected,
                                                    final OnMultiItemsSelected callback){
        // Returns null rather than a builder when items is null, so callers must check before
        // calling create.
        if(items == null)
            return null;

        final AlertDialog.Builder ab = new AlertDialog.Builder(Idm.getActivity());

        ab.setTitle(title);

        // Keeps the working selection flags, one per item, which the OK handler reads back.
        class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener{
            private boolean[] selection = null;

            MultiChoiceClickListener(){
                // Preselects each item whose label appears in selected.
                if(selected != null){
                    selection = getSelectionIndexArray(items, selected);
                }
                else{
                    selection = new boolean[items.size()];
                }

             }


            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selection[which] = isChecked;
                        // The callback's returned array replaces the working one, letting it undo
                        // or add checks. It must return an array at least items.size() long, since
                        // later clicks write into it and OK reads it.
                        selection = callback.itemSelectePos(which, isChecked, dialog, selection);
            }

            boolean[] getSelectionList(){return selection;}

        };

        final MultiChoiceClickListener listener = new MultiChoiceClickListener();

            // The initial check state is a separate array computed the same way, all false when
            // selected is null.
            ab.setMultiChoiceItems(toCharSeq(items), getSelectionIndexArray(items,selected), listener);

        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the flags back to labels: items [A,B,C] with flags [true,false,true] gives
                // [A,C], which is passed together with the flags themselves.
                callback.selectionDone(getSelectionList(items,listener.getSelectionList()), listener.getSelectionList());
            }
        });

        ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancel closes without calling the callback, so no selection is reported.
                dialog.dismiss();
            }
        });

        return ab;
    }

    /**
     * Adjusts an already created dialog in place and returns it without showing it.
     */
    public static AlertDialog disableSystemButtons(AlertDialog dlg){

        android.content.DialogInterface.OnKeyListener dlgk = new android.content.DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the search key is consumed. Returning false lets every other key, including
                // back, reach the dialog, where setCancelable(false) below stops back from closing
                // it.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;


                    default:
                        return false;

                }

            }
        };
        dlg.setOnKeyListener(dlgk);
        android.content.DialogInterface.OnShowListener dlgs = new android.content.DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The window type is changed once the dialog is showing, moving it to the keyguard
                // dialog type.
                dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            }
        };

        dlg.setOnShowListener(dlgs);
        dlg.setCancelable(false);

        return dlg;
    }

    /**
     * Null in, null out, so setMultiChoiceItems receives null for a null list.
     */
    private static CharSequence[] toCharSeq(List<String> list){
        if(list == null)
            return null;
        return list.toArray(new CharSequence[list.size()]);
    }

    /**
     * Null stays null; a null element inside the array throws NullPointerException on toString.
     */
    private static List<String> toStringList(CharSequence[] list){
        if(list == null)
            return null;
        List<String> l = new ArrayList<String>();
        for(CharSequence s:list){
            l.add(s.toString());
        }
        return l;
    }


    /**
     * Each flag is true when that label occurs anywhere in selectedList, compared by equals, so
     * duplicate labels in fullList are checked together. fullList [A,B,C] with selected [C,X]
     * gives [false,false,true]; selected labels missing from fullList are ignored.
     */
    private static boolean[] getSelectionIndexArray(List<String> fullList, List<String> selectedList){
        boolean[] chkArray = new boolean[fullList.size()];
        if(selectedList != null) {
            int count = 0;
            for(String s:fullList){
                int ci = selectedList.indexOf(s);

                if(ci > -1 ) {
                    chkArray[count++] = true;
                }
                else{
                    chkArray[count++] = false;
                }
            }
        }
        return chkArray;
    }

    /**
     * Walks the flags by position and adds the label at each true one; a null array yields an
     * empty list. A true flag past the end of fullList throws IndexOutOfBoundsException.
     */
    private static List<String> getSelectionList(List<String> fullList, boolean[] chcked){
        List<String> list = new ArrayList<String>();
        if(chcked != null) {
            int count = 0;
            for(boolean b:chcked){
                if(b == true)
                    list.add(fullList.get(count));

                count += 1;
            }
        }
        return list;
    }

    /**
     * Receives the tapped row's label, its index and the id from the pair's second element.
     */
    public interface OnSingleItemWithIdSelected {
        void selectionDone(String selectedItem, int which, String id);
    }

    public interface OnSingleItemSelected {
        void selectionDone(String selectedItem, int which);
    }

    /**
     * itemSelectePos runs on every check change and returns the flags to keep. selectionDone runs
     * on OK with the checked labels.
     */
    public interface OnMultiItemsSelected {
        boolean[] itemSelectePos(int which, boolean isChecked, DialogInterface dialog, boolean[] chcked);
        void selectionDone(List<String> selectedItems, boolean[] chcked);

    }

    /**
     * The dialog is already showing when returned, with an indeterminate spinner. Passing
     * cancelable true locks it rather than loosening it: the window type becomes keyguard dialog,
     * cancel is turned off and the search key is consumed. With false, none of these steps run.
     */
    public static ProgressDialog getProgressDialog(Context context, String title, String message, boolean cancelable) {
        ProgressDialog progressDialog = ProgressDialog.show(context,
                title,
                message,
                true);
        if(cancelable) {
            if(cancelable){
                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            }
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new ProgressDialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        // This branch is reached only when cancelable is true, so the search key
                        // is consumed here.
                        return cancelable;
                    } else {
                        return false;
                    }
                }
            });
        progressDialog.setCancelable(false);
        }
        return progressDialog;
    }


    /**
     * Builds the two-button confirm layout on a plain Dialog and shows it. Yes gives okCallback
     * (button, null). No gives cancelCallback (button, null), while the close button or a cancel
     * gives it (view, "close"), so the value tells a refusal from a dismissal.
     */
    public static Dialog showConfirmDialog(final Activity activity, String title, String msg, String url, String truebuttonText,
                                              String falseButtonText, final int iconId, final DialogActionCallBack okCallback, final DialogActionCallBack cancelCallback) {
        final Dialog dialog = new Dialog(activity);
        // No title bar and a transparent window background leave the layout's own title view and
        // shape as the only frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The lookups below expect these ids in the layout; a missing one throws
        // NullPointerException at its first use.
        dialog.setContentView(R.layout.confirm_dialog);

        TextView textView = (TextView) dialog.findViewById(R.id.alertMsg);
        textView.setText(msg);

        textView = (TextView) dialog.findViewById(R.id.title);
        textView.setText(title);

        ImageView view = (ImageView) dialog.findViewById(R.id.iconView);
        view.setImageResource(iconId);

        // The more button is made visible only for a non-empty url and opens it with ACTION_VIEW.
        // Exceptions, such as no app able to handle the link, are printed and the dialog stays
        // open.
        if (url != null && url.length() > 0) {
            dialog.findViewById(R.id.moreBtn).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.moreBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse(url));
                        activity.startActivity(myIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        textView = (TextView) dialog.findViewById(R.id.yesBtn);
        textView.setText(truebuttonText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the callback runs with this dialog already closed, so it
                // can open another one.
                dialog.dismiss();
                if (okCallback != null) {
                    okCallback.onDialogActionCallBack(v, null);
                }
            }
        });

        textView = (TextView) dialog.findViewById(R.id.noBtn); //no
        textView.setText(falseButtonText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelCallback != null) {
                    cancelCallback.onDialogActionCallBack(v, null);
                }
            }
        });

        dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelCallback != null) {
                    cancelCallback.onDialogActionCallBack(v, "close");
                }
            }
        });
        // Cancelling, as by the back key, is routed through the close button so cancelCallback
        // gets the same "close" call. dismiss in the button handlers does not fire this listener.
        dialog.setOnCancelListener((dialogInterface) -> {
            dialog.findViewById(R.id.closeBtn).callOnClick();
        });
        dialog.show();
        return dialog;
    }

    /**
     * Single-button variant with no link, so the more button is left untouched.
     */
    public static Dialog showAlertDialog(Activity activity, String title, String msg, String truebuttonText,
                                            int iconId, DialogActionCallBack callback) {
        return showAlertDialog(activity, title, msg, truebuttonText, iconId, null, callback);
    }

    /**
     * Handles the layout the same way as showConfirmDialog but with one OK button. callback gets
     * (button, null) from OK and (view, "close") from the close button or a cancel.
     */
    public static Dialog showAlertDialog(final Activity activity, String title, String msg, String truebuttonText,
                                            int iconId, final String url, DialogActionCallBack callback) {
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_dialog);

        TextView textView = (TextView) dialog.findViewById(R.id.alertMsg);
        textView.setText(msg);

        textView = (TextView) dialog.findViewById(R.id.title);
        textView.setText(title);

        ImageView view = (ImageView) dialog.findViewById(R.id.iconView);
        view.setImageResource(iconId);

        if (url != null && url.length() > 0) {
            dialog.findViewById(R.id.moreBtn).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.moreBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse(url));
                        activity.startActivity(myIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        textView = (TextView) dialog.findViewById(R.id.okBtn);
        textView.setText(truebuttonText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onDialogActionCallBack(v, null);
                }
            }
        });

        dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onDialogActionCallBack(v, "close");
                }
            }
        });
        dialog.setOnCancelListener((dialogInterface) -> {
            dialog.findViewById(R.id.closeBtn).callOnClick();
        });
        dialog.show();
        return dialog;
    }

    /**
     * Asks for a password for the shown email. OK sends the raw text without trimming: empty input
     * gives (null, ""), anything else gives (button, text), so spaces alone count as input. Close
     * or cancel gives (null, "close"); a typed password "close" arrives with a non-null obj, which
     * tells the two apart.
     */
    public static Dialog showPasswordDialog(Activity activity, int iconId, String title, String email, String truebuttonText,
                                            DialogActionCallBack callback) {
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_input_dialog);

        EditText pass = (EditText) dialog.findViewById(R.id.inputField);

        TextView tempText = (TextView) dialog.findViewById(R.id.email);
        tempText.setText(email);
        tempText = (TextView) dialog.findViewById(R.id.title);
        tempText.setText(title);

        ImageView view = (ImageView) dialog.findViewById(R.id.iconView);
        view.setImageResource(iconId);

        tempText = (TextView) dialog.findViewById(R.id.okBtn);
        tempText.setText(truebuttonText);
        tempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    String passValue = pass.getText().toString();
                    if (passValue.equals("")) {
                        callback.onDialogActionCallBack(null, "");
                    } else {
                        callback.onDialogActionCallBack(v, passValue);
                    }
                }
            }
        });

        dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onDialogActionCallBack(null, "close");
                }
            }
        });
        dialog.setOnCancelListener((dialogInterface) -> {
            dialog.findViewById(R.id.closeBtn).callOnClick();
        });
        dialog.show();
        return dialog;
    }
}
