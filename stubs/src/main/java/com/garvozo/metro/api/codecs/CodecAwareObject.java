// Stand-in for the platform's marker of a message object naming its codec: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.codecs;

public interface CodecAwareObject {
    String getCodecId();
}
