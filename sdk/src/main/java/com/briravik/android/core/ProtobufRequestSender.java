/*
 * Sends one protobuf request and parses the answer with the given parser, reporting failures as
 * HeapException.
 */
package com.briravik.android.core;

import com.briravik.__shaded__.com.google.protobuf.MessageLite;
import com.briravik.__shaded__.com.google.protobuf.Parser;

public interface ProtobufRequestSender<Req extends MessageLite, Resp> {

    Resp send(Req request, Parser<Resp> responseParser) throws HeapException;
}
