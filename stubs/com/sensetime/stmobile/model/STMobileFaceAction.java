// Stand-in for the SenseTime face SDK: a tracked face and the actions it shows (bit flags).
package com.sensetime.stmobile.model;

public class STMobileFaceAction {
    public int face_action;
    private final STMobile106 face;

    public STMobileFaceAction(STMobile106 face, int faceAction) {
        this.face = face;
        this.face_action = faceAction;
    }

    public STMobile106 getFace() {
        return face;
    }
}
