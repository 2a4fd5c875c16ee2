/*
 * Static helpers that build Android dialogs and a popup window from layout resources: short
 * toasts, a timed layout toast, a loading dialog, tip dialogs with one or two buttons, and a list
 * chooser. Each tip builder inflates a layout, finds its views by id, wires button clicks that
 * dismiss the dialog and then call the listener, requests no title before setContentView, and
 * shows the dialog. The get* methods return a dialog the caller must show, while the show* methods
 * show it before returning. Button taps reach callers through OnConfirmListener, and list taps
 * through OnItemClickListener with the row position.
 */
package com.my.androidutils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

public class DialogUtil {
    public interface InitListener {
        public void init(View rootView);
    }

    public static void toast(Context context, String content) {
        // A null or empty content is replaced by "", so makeText always gets non-null text and an
        // empty toast still appears.
        Toast.makeText(context, TextUtils.isEmpty(content) ? "" : content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the layout as a frameless dialog and dismisses it after delay milliseconds.
     */
    public static void toast(Context context, int layoutID, long delay) {
        final Dialog dialog = getDialog(context, layoutID);
        dialog.show();
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread, where the dismiss also runs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, delay);
    }

    public static void toast(Context context, int layoutID) {
        // Uses a default delay of 1000 ms, i.e. one second.
        toast(context, layoutID, 1000);
    }

    /**
     * The returned dialog is already showing, so the caller keeps it to dismiss when the work
     * ends.
     */
    public static Dialog showLoadingDialog(Context context, String content) {
        Dialog dialog = getLoadingDialog(context, content);
        dialog.show();
        return dialog;
    }

    /**
     * @param content content为null或空时不显示提示文字
     */
    public static Dialog getLoadingDialog(Context context, String content) {
        View root = View.inflate(context, R.layout.dialog_loading, null);
        // The tip is only filled and made visible for non-empty text; otherwise tvTip keeps its
        // layout visibility.
        if (!TextUtils.isEmpty(content)) {
            TextView tvTip = (TextView) root.findViewById(R.id.tvTip);
            tvTip.setText(content);
            tvTip.setVisibility(View.VISIBLE);
        }
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(root);
        // Outside taps do not close it, but the back key still cancels a plain Dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Dialog样式里去掉了边框
     */
    public static Dialog getDialog(Context context, int resID) {
        // The frameless style is used for both getDialog overloads; setContentView inflates resID
        // into the dialog.
        Dialog dialog = new Dialog(context, R.style.dialog_noframe);
        dialog.setContentView(resID);
        return dialog;
    }

    public static Dialog getDialog(Context context, View rootView) {
        Dialog dialog = new Dialog(context, R.style.dialog_noframe);
        dialog.setContentView(rootView);
        return dialog;
    }

    public static Dialog showTipDialog(Context context, String tip) {
        View root = View.inflate(context, R.layout.dialog_tip, null);
        TextView tvTip = (TextView) root.findViewById(R.id.tvTip);
        Button btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        // A plain Dialog with the default theme, unlike the styled dialogs above.
        final Dialog dialog = new Dialog(context);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; this overload has no callback.
                dialog.dismiss();
            }
        });
        tvTip.setText(tip);
        // requestWindowFeature must run before setContentView, or the platform throws once content
        // exists.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static Dialog showTipDialog(Context context, String tip, final OnConfirmListener listener) {
        View root = View.inflate(context, R.layout.dialog_tip, null);
        TextView tvTip = (TextView) root.findViewById(R.id.tvTip);
        Button btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        final Dialog dialog = new Dialog(context);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs with the dialog already closed and may
                // open another one.
                dialog.dismiss();
                listener.onConfirm(v);
            }
        });
        tvTip.setText(tip);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static Dialog showTipDialogUncancelable(Context context, String tip, final OnConfirmListener listener) {
        View root = View.inflate(context, R.layout.dialog_tip, null);
        TextView tvTip = (TextView) root.findViewById(R.id.tvTip);
        Button btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        // UncancelableDialog ignores the back key while bCancelable is false, and outside taps are
        // off, so only the confirm button closes it from the UI.
        final UncancelableDialog dialog = new UncancelableDialog(context);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(v);
            }
        });
        tvTip.setText(tip);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Unlike showTipDialogWithCancel, texts are set without a null check, and TextView shows a
     * null text as empty, replacing the layout labels.
     */
    public static Dialog showTipDialogUncancelable(Context context, String tip, String confirmText, String cancelText, final OnConfirmListener listener) {
        View root = View.inflate(context, R.layout.dialog_tip_with_cancel, null);
        TextView tvTip = (TextView) root.findViewById(R.id.tvTip);
        Button btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) root.findViewById(R.id.btnCancel);
        btnConfirm.setText(confirmText);
        btnCancel.setText(cancelText);
        final UncancelableDialog dialog = new UncancelableDialog(context);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(v);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel goes to onCancel, confirm to onConfirm; both dismiss first.
                listener.onCancel(v);
            }
        });
        tvTip.setText(tip);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static PopupWindow getPopupWindow(Context context, View content) {
        PopupWindow pop = new PopupWindow(context);
        // Both sizes are WRAP_CONTENT, so the popup takes the measured size of content.
        pop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setContentView(content);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        // An empty background drawable, wrapping a null bitmap, draws nothing but lets outside
        // touches dismiss the popup on older Android releases that need a background for that.
        pop.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
        return pop;
    }

    /**
     * Every callback has an empty body, so callers override only the ones their dialog fires.
     */
    public static abstract class OnConfirmListener {
        public void onConfirm(View view) {
        }

        public void onCancel(View view) {
        }

        public void onConfirm(View view, String newPrice) {
        }
    }

    public static Dialog showTipDialogWithCancel(Context context, String tip, final OnConfirmListener listener) {
        // Passing null texts keeps the button labels from the layout.
        return showTipDialogWithCancel(context, tip, null, null, listener);
    }

    /**
     * @param confirmText 为null时保留布局中的默认文字
     * @param cancelText  为null时保留布局中的默认文字
     */
    public static Dialog showTipDialogWithCancel(Context context, String tip, String confirmText, String cancelText,
                                                 final OnConfirmListener listener) {
        View root = View.inflate(context, R.layout.dialog_tip_with_cancel, null);
        TextView tvTip = (TextView) root.findViewById(R.id.tvTip);
        Button btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) root.findViewById(R.id.btnCancel);
        // Null keeps the layout label; an empty string would blank it.
        if (confirmText != null) {
            btnConfirm.setText(confirmText);
        }
        if (cancelText != null) {
            btnCancel.setText(cancelText);
        }
        final Dialog dialog = new Dialog(context);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(v);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCancel(v);
            }
        });
        tvTip.setText(tip);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * With hasTitle false the title argument is ignored and both the title and its divider are
     * hidden.
     */
    public static Dialog getListViewDialog(final Context context, boolean hasTitle, String title, final String[] items, final OnItemClickListener listener) {
        View root = View.inflate(context, R.layout.dialog_list, null);
        TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        if (hasTitle) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
            root.findViewById(R.id.vDivider).setVisibility(View.GONE);
        }
        ListView lvList = (ListView) root.findViewById(R.id.lvList);
        lvList.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every row is a new view inflated from item_select_address, whose root must be a
                // TextView for this cast.
                TextView tv = (TextView) View.inflate(context, R.layout.item_select_address, null);
                tv.setText(items[position]);
                return tv;
            }

            @Override
            public long getItemId(int position) {
                // All rows report id 0, so the click path below passes only the position.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public int getCount() {
                return items.length;
            }
        });
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the index into items, e.g. a tap on the third row gives 2; the dialog is
                // not dismissed here, so the caller closes it.
                listener.onItemClick(position);
            }
        });
        // Returned unshown, with the default outside-touch and back-key cancelling.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return dialog;
    }

    public static Dialog getListViewDialog(final Context context, String title, final String[] items, final OnItemClickListener listener) {
        return getListViewDialog(context, true, title, items, listener);
    }

    public static Dialog getListViewDialog(final Context context, final String[] items, final OnItemClickListener listener) {
        // No title is shown, so the list fills the dialog.
        return getListViewDialog(context, false, null, items, listener);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
