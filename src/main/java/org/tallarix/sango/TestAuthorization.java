/*
 * Shows a full-screen dialog where the user reads a device code from native code, enters an
 * invitation code and has it checked by the native activate call. The dialog field is set while a
 * dialog is open and cleared by its dismiss listener, so overlapping show calls create only one
 * dialog. Verification runs on a single worker thread, and its result is posted back to the UI
 * thread. The result is ignored if the dialog has since been dismissed or the activity destroyed.
 * Every dismissal, and any show call made while the activity is finishing or destroyed, ends in
 * the native finish call.
 */
package org.tallarix.sango;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TestAuthorization {
    /**
     * Returns null on success; any other value is an error message that is shown in the red result
     * text.
     */
    private static native String activate(String authorizationCode);
    /**
     * An empty result means no device code is available, which disables the copy and verify
     * buttons and shows an explanatory label instead.
     */
    private static native String deviceCode();
    private static native void finish();

    private final SangoActivity activity;
    /**
     * Runs activation off the UI thread, one request at a time. destroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a dialog is open. show returns early in that case, and only the dismiss
     * listener of that same dialog clears it.
     */
    private Dialog dialog;

    TestAuthorization(SangoActivity activity) {
        this.activity = activity;
    }

    /**
     * Also clears focus so that focusing the input again hides a stale error through the focus
     * listener. The root is focusable in touch mode, so it has somewhere to move focus.
     */
    private void hideKeyboard(EditText input) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    /**
     * Acts only when the hide button's visibility changes, so repeated inset or layout callbacks
     * do no work. With padding 36 (density 3), the keyboard showing gives padding (36,0,36,0) and
     * hides the device-code row. The keyboard hidden gives (36,18,36,36), matching the initial
     * padding.
     */
    private static void updateKeyboardLayout(LinearLayout root, View deviceCode, Button hideKeyboard, int padding, boolean visible) {
        int state = visible ? View.VISIBLE : View.GONE;
        if (hideKeyboard.getVisibility() != state) {
            deviceCode.setVisibility(visible ? View.GONE : View.VISIBLE);
            hideKeyboard.setVisibility(state);
            root.setPadding(padding, visible ? 0 : padding / 2, padding, visible ? 0 : padding);
        }
    }

    /**
     * fresh selects the success toast text, and contact is the URI opened by the header link. All
     * work is posted to the UI thread, so callers may use any thread.
     */
    void show(boolean fresh, String contact) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                finish();
                return;
            }
            if (dialog != null) return;
            String deviceCode = deviceCode();
            float density = activity.getResources().getDisplayMetrics().density;
            // 12 dp in pixels, for example 24 at density 2.0. It is reused by the keyboard layout
            // toggle.
            int padding = (int) (12 * density);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(padding, padding / 2, padding, padding);
            root.setFocusableInTouchMode(true);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            String hint = "內測授權（注意：內測是免費的）";
            String linkHint = "取得邀請碼 ↗";
            String headerText = hint + "  " + linkHint;
            SpannableString text = new SpannableString(headerText);
            int hintStart = "內測授權".length();
            int linkStart = text.length() - linkHint.length();
            // The colour covers the hint after its first four characters. The size span below
            // covers the same start through the end of the link.
            text.setSpan(new ForegroundColorSpan(0xFFFFD17F), hintStart, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(0.7f), hintStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) {
                    try {
                        // If no app handles the URI or launching is refused, a toast appears
                        // instead of a crash.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contact)));
                    } catch (ActivityNotFoundException | SecurityException ex) {
                        Toast.makeText(activity, "無法開啟復刻版官網。", Toast.LENGTH_SHORT).show();
                    }
                }
            }, linkStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView label = new TextView(activity);
            label.setText(text);
            label.setTextSize(20);
            label.setLinkTextColor(0xFF88D4FB);
            // Without a LinkMovementMethod the ClickableSpan would not receive taps.
            label.setMovementMethod(LinkMovementMethod.getInstance());
            // Zero width with weight 1 lets the label take whatever room the buttons leave.
            header.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button hideKeyboard = new Button(activity);
            hideKeyboard.setText("收起鍵盤");
            hideKeyboard.setVisibility(View.GONE);
            header.addView(hideKeyboard);
            Button later = new Button(activity);
            later.setText("稍後");
            header.addView(later);
            Button verify = new Button(activity);
            verify.setText("驗證");
            verify.setEnabled(!deviceCode.isEmpty());
            header.addView(verify);
            root.addView(header);

            LinearLayout code = new LinearLayout(activity);
            code.setGravity(Gravity.CENTER_VERTICAL);
            TextView deviceCodeLabel = new TextView(activity);
            deviceCodeLabel.setText(deviceCode.isEmpty() ? "設備碼無法取得，請確認安裝的是正式內測包。" : "設備碼：" + deviceCode);
            deviceCodeLabel.setTextSize(14);
            deviceCodeLabel.setTextIsSelectable(true);
            code.addView(deviceCodeLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button copy = new Button(activity);
            copy.setText("複製設備碼");
            copy.setEnabled(!deviceCode.isEmpty());
            copy.setOnClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("設備碼", deviceCode));
                    Toast.makeText(activity, "設備碼已複製", Toast.LENGTH_SHORT).show();
                }
            });
            code.addView(copy);
            root.addView(code);

            EditText input = new EditText(activity);
            input.setHint("輸入或貼上邀請碼");
            // The visible-password variation and the no-suggestions flag keep the keyboard from
            // autocorrecting the code, and multi-line lets long pasted codes wrap.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Avoids the full-screen extract editor in landscape, so the dialog stays visible
            // while typing.
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setTextSize(16);
            input.setMinHeight(0);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4096)});
            // Zero height with weight 1 makes the input fill the vertical space left over. It
            // shrinks when the window resizes for the keyboard.
            root.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            hideKeyboard.setOnClickListener(view -> hideKeyboard(input));
            // Only the Done action is consumed. Other actions return false and keep their default
            // handling.
            input.setOnEditorActionListener((view, actionId, event) -> {
                boolean accept = actionId == EditorInfo.IME_ACTION_DONE;
                if (accept) hideKeyboard(input);
                return accept;
            });

            TextView result = new TextView(activity);
            result.setTextColor(0xFFB3261E);
            result.setVisibility(View.GONE);
            root.addView(result);
            input.setOnFocusChangeListener((view, focused) -> {
                if (focused) result.setVisibility(View.GONE);
            });

            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
            // Callbacks capture this instance so they can later tell whether the dialog field
            // still refers to it.
            Dialog current = dialog;
            current.setContentView(root);
            current.setCanceledOnTouchOutside(false);
            later.setOnClickListener(view -> current.dismiss());
            current.setOnDismissListener(ignored -> {
                hideKeyboard(input);
                // Clears the field only if no newer dialog has replaced it.
                if (dialog == current) dialog = null;
                finish();
            });
            Window window = current.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(0xFF303030));
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The keyboard starts hidden, and adjust-resize shrinks the window when it opens,
            // which the pre-R height check relies on.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            current.show();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Moves initial focus to the root so the input is not focused and the keyboard stays
            // closed.
            root.requestFocus();

            // From Android R, IME visibility is read directly from the window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                    updateKeyboardLayout(root, code, hideKeyboard, padding, insets.isVisible(WindowInsets.Type.ime()));
                    return view.onApplyWindowInsets(insets);
                });
            } else {
                Rect visibleFrame = new Rect();
                // 100 dp. For example, at density 2.75 this is 275 px, so an activity decor height
                // of 2400 with a visible frame of 1500 gives a difference of 900, which counts as
                // the keyboard being shown.
                int keyboardThreshold = (int) (density * 100);
                ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
                    root.getWindowVisibleDisplayFrame(visibleFrame);
                    int frameHeight = activity.getWindow().getDecorView().getHeight();
                    // A zero-height frame is treated as not yet measured rather than as an open
                    // keyboard.
                    boolean visible = visibleFrame.height() > 0 && frameHeight - visibleFrame.height() >= keyboardThreshold;
                    updateKeyboardLayout(root, code, hideKeyboard, padding, visible);
                };
                root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            }
            verify.setOnClickListener(view -> {
                // The code is read before any UI change. Disabling both buttons and cancellation
                // prevents a second submission or a dismissal while activation runs.
                String authorizationCode = input.getText().toString();
                hideKeyboard(input);
                verify.setEnabled(false);
                later.setEnabled(false);
                current.setCancelable(false);
                worker.execute(() -> {
                    String error = activate(authorizationCode);
                    activity.runOnUiThread(() -> {
                        // Drops the result if this dialog was dismissed or replaced, or if the
                        // activity is gone.
                        if (dialog != current || activity.isDestroyed()) return;
                        if (error == null) {
                            current.dismiss();
                            Toast.makeText(activity, fresh ? "驗證成功。" : "驗證成功，請重新選擇遊戲入口。", Toast.LENGTH_LONG).show();
                        } else {
                            result.setText(error);
                            result.setVisibility(View.VISIBLE);
                            // Selecting the text lets the next paste or typing replace the
                            // rejected code.
                            input.selectAll();
                            verify.setEnabled(true);
                            later.setEnabled(true);
                            current.setCancelable(true);
                        }
                    });
                });
            });
        });
    }

    /**
     * Dismissing runs the dismiss listener, which calls the native finish. shutdown rejects new
     * tasks but lets a running activation complete.
     */
    void destroy() {
        if (dialog != null) dialog.dismiss();
        worker.shutdown();
    }
}
