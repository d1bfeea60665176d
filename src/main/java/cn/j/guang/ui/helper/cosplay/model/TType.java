/*
 * Maps effect type strings to model classes and builds a model from a JSON object. The constants
 * give the type names, and for some types the effect names within them. getModelWithType resolves
 * the class through getClassWithType. Split types use the TTSplitModel constructor, and every
 * other type goes through TTBaseModel.parse.
 */
package cn.j.guang.ui.helper.cosplay.model;

import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public final class TType {

    public static final String MAKEUP = "makeup";  //美妆
    public static final String makeup_affine = "makeup_affine";
    public static final String TRANSITION = "transition";
    public static final String TRANSITION_NAME_SHUTTERS = "shutters";
    public static final String FREEZE = "freeze";
    public static final String FREEZE_NAME_FREEZE4PIC = "fourpics";
    public static final String FREEZE_NAME_MOUNT = "onepic";
    public static final String SHAPECHANGE = "shapechange";
    public static final String FILTER = "filter";
    public static final String DSTICKER = "dsticker";

    public static final String EFFECT = "effect";
    public static final String EFFECT_NAME_OLDFILM = "oldfilm";
    public static final String EFFECT_NAME_HALLUCINATION = "hallucination";
    public static final String EFFECT_NAME_OUTBODY = "outofbodyII";
    public static final String EFFECT_NAME_FILP = "flip";
    /**
     * The split type names share their values with SPLIT_NAME_THREE and SPLIT_NAME_FOUR below.
     */
    public static final String SPLITTHREE = "splitThree";
    public static final String SPLITFOUR = "splitFour";
    public static final String SPLITNINE = "splitNine";
    public static final String MATTINGHEAD = "mattingHead";
    public static final String SPLIT_NAME_THREE = "splitThree";
    public static final String SPLIT_NAME_FOUR = "splitFour";

    public static final String face_in_video = "face_in_video";
    public static final String celebrity = "celebrity"; //明星脸
    public static final String speed = "speed"; //视频倍速
    public static final String fitting = "fitting"; //虚拟试装


    public BaseModel getModelWithType(Gson gson, JSONObject obj, String baseUri, String type) {
        // An empty type or baseUri returns null. A JSONException is printed and also returns null.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(baseUri)) {
            return null;
        }
        try {
            Class cls = getClassWithType(type);
            if (cls == TTSplitModel.class) {
                return new TTSplitModel(gson, obj, baseUri);
            } else {
                return TTBaseModel.parse(gson, cls, obj, baseUri);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Class getClassWithType(String type) {
        // A switch on a null String throws NullPointerException. getModelWithType rules this out
        // with its empty check.
        switch (type) {
            case MAKEUP:
                return MakeupModel.class;
            case TRANSITION:
                // TRANSITION and FILTER both use the generic TTBaseModel. Constants not listed
                // here, such as celebrity or speed, return null.
                return TTBaseModel.class;
            case FREEZE:
                return TTFreezeModel.class;
            case SHAPECHANGE:
                return ShapeModel.class;
            case FILTER:
                return TTBaseModel.class;
            case DSTICKER:
                return StickerModel.class;
            case EFFECT:
                return TTEffectModel.class;
            case SPLITTHREE:
            case SPLITFOUR:
            case SPLITNINE:
                return TTSplitModel.class;
            case MATTINGHEAD:
                return TTMattingHeadModel.class;
            default:
                return null;
        }
    }
}
