/*
 * Callbacks for a recording that is too short or too long.
 */
package com.garbenor.web.record;

public interface RecordVoiceAdditional {

    void onTalkShort();

    void onExceedMaxTime();
}
