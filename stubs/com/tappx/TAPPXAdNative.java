// Stand-in for the Tappx ad SDK, which no registry serves: a bare type.
package com.tappx;

public class TAPPXAdNative {
}
