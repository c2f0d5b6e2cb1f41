package com.garbenor.im;

import com.garbenor.core.module.AppBaseListener;

import java.io.Reader;
import java.io.Writer;

/**
 * A manager that wraps the streams of the IM connection (IMKernel), e.g. to count the traffic.
 */
public abstract class IMDataPlugin implements AppBaseListener{

	public abstract Reader onCreateReaderWrapper(Reader reader);

	public abstract Writer onCreateWriterWrapper(Writer writer);
}
