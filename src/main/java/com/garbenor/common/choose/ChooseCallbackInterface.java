package com.garbenor.common.choose;

/**
 * The callback that a ChooseProvider reports what was chosen to; each provider's callback type
 * names its methods.
 */
public interface ChooseCallbackInterface {
}
