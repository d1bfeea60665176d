/*
 * Drives speech dictation through a static recognizer and a static dialog shared by all callers.
 * startRecognition first makes sure the recognizer exists and reconfigures it from the default
 * preferences. It then builds a fresh dialog, attaches a listener and shows it. Each result the
 * dialog delivers is parsed from JSON into plain text and inserted at the cursor of the given
 * EditText.
 */
package cn.obrovel.core;

import android.content.Context;
import android.os.Environment;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 语音识别工具类
 */
public class SpeechHelper {
    private static final String tag = "a";    //用于提示日志

    /**
     * Created at most once by getRecognizer and reused by every later call; configure dereferences
     * it, so it must exist before configure runs.
     */
    public static SpeechRecognizer recognizer;   //语音识别对象
    private static RecognizerDialog dialog; //语音对话框

    private static String engineType = "cloud";   //引擎类型

    /**
     * 获取识别对象
     *
     * @param context
     * @return
     */
    public static SpeechRecognizer getRecognizer(Context context) {
        // Later calls return the first recognizer even when they pass a different context.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createRecognizer(context, new InitListener() {
                @Override
                public void onInit(int code) {
                    Log.e(tag, "iftytak init faild!");
                }
            });
        }
        return recognizer;
    }

    // 识别对象不存在时先创建，然后配置参数
    public static void prepare(Context context) {
        // On the very first call the recognizer is created and then configured; every call sets
        // the parameters.
        if (recognizer != null) {
            configure(context);
        } else {
            getRecognizer(context);
            configure(context);
        }
    }

    /**
     * 配置语音识别
     *
     * @param context
     */
    private static void configure(Context context) {
        // 清空参数
        recognizer.setParameter("params", null);
        // 设置听写引擎
        recognizer.setParameter("engine_type", engineType);
        // 设置返回结果格式
        recognizer.setParameter("result_type", "json");
        // Read through the String branch of getPreference because the default is a String; the
        // same holds for the timing and punctuation values below.
        String lag = PreferenceUtils.getPreference(context, "iat_language_preference", "mandarin");
        // Any value other than "en_us" becomes the accent under Chinese; with the default
        // "mandarin" the recognizer gets language zh_cn and accent mandarin.
        if (lag.equals("en_us")) {
            // 设置语言
            recognizer.setParameter("language", "en_us");
        } else {
            // 设置语言
            recognizer.setParameter("language", "zh_cn");
            // 设置语言区域
            recognizer.setParameter("accent", lag);
        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        recognizer.setParameter("vad_bos", PreferenceUtils.getPreference(context, "iat_vadbos_preference", "4000"));
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        recognizer.setParameter("vad_eos", PreferenceUtils.getPreference(context, "iat_vadeos_preference", "1000"));
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        recognizer.setParameter("asr_ptt", PreferenceUtils.getPreference(context, "iat_punc_preference", "1"));
        // 设置音频保存路径
        recognizer.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/hers/iflytek/wavaudio.pcm");
    }

    public static void startRecognition(
            Context context,     //configure时候用的
            Context dialogContext,  //New RecognizerDialog时候用的
            EditText editText,
            InitListener initListener) {
        // Configuration happens before the dialog is built and shown, so current preference values
        // apply to this session.
        prepare(context);

        // Replaces any earlier dialog in the static field. attachDialogListener reads that field,
        // so it must run after this assignment to hook the new dialog.
        dialog = new RecognizerDialog(dialogContext, initListener);

        attachDialogListener(editText);

        dialog.show();
    }

    // 识别结果插入到输入框的光标位置
    public static void attachDialogListener(final EditText editText) {
        // Without a dialog nothing is attached and the call does nothing.
        if (dialog != null) {
            dialog.setListener(new RecognizerDialogListener() {
                @Override
                public void onResult(RecognizerResult result, boolean b) {
                    String text = SpeechHelper.parseResult(result.getResultString());
                    // Inserting at the selection start puts the text at the cursor; with "ab|c"
                    // and a result of "xy", the field becomes "abxyc".
                    int start = editText.getSelectionStart();

                    Editable editable = editText.getText();
                    editable.insert(start, text);

                    editText.postInvalidate();
                }

                @Override
                public void onError(SpeechError speechError) {

                }
            });
        }
    }

    /**
     * 解析JSONObject
     *
     * @param recognizerResultString
     * @return
     */
    public static String parseResult(String recognizerResultString) {
        // Expects JSON with a ws array whose entries each hold a cw array; only the first w of
        // each cw is taken. {"ws":[{"cw":[{"w":"he"}]},{"cw":[{"w":"llo"}]}]} yields "hello", and
        // other candidates are dropped.
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(recognizerResultString);
            JSONObject json = new JSONObject(tokener);
            //解析数据
            JSONArray words = json.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
}
