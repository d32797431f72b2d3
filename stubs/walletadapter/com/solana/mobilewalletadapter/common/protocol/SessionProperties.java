/*
 * Stand-in for the Mobile Wallet Adapter client library, which no registry serves: what a session
 * agreed with the wallet when it connected back.
 */
package com.solana.mobilewalletadapter.common.protocol;

public final class SessionProperties {
    public enum ProtocolVersion { LEGACY, V1 }

    public final ProtocolVersion protocolVersion;

    public SessionProperties(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
}
