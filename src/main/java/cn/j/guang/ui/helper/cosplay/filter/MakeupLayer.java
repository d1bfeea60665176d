/*
 * Adds nothing to MakeupFilter: its constructor passes the model, face source and size straight
 * through, so it draws exactly as MakeupFilter does.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.model.MakeupModel;

/**
 * The "makeup" effect of a sticker package or an effect script: the model's makeup image warped
 * over the face mesh and blended over the frame, as MakeupFilter draws it.
 */
public class MakeupLayer extends MakeupFilter {

    public MakeupLayer(MakeupModel model, FaceActionSource faceSource, int width, int height) {
        super(model, faceSource, width, height);
    }
}
