package com.briravik.android.core;

import com.briravik.__shaded__.com.google.protobuf.MessageLite;
import com.briravik.__shaded__.com.google.protobuf.Parser;

public interface ProtobufRequestSender<Req extends MessageLite, Resp> {

    /**
     * Sends one message and returns the answer, parsed with the given parser.
     */
    Resp send(Req request, Parser<Resp> responseParser) throws HeapException;
}
