/*
 * Stand-in for the Mobile Wallet Adapter client library, which no registry serves: the VIEW intent
 * that asks a wallet to associate on a loopback port.
 */
package com.solana.mobilewalletadapter.clientlib.scenario;

import android.content.Intent;
import android.net.Uri;

public final class LocalAssociationIntentCreator {
    private LocalAssociationIntentCreator() {}

    /** endpointPrefix is a wallet's own endpoint, or null for the solana-wallet scheme. */
    public static Intent createAssociationIntent(Uri endpointPrefix, int port, LocalAssociationScenario.Session session) {
        Uri base = endpointPrefix != null ? endpointPrefix : Uri.parse("solana-wallet:/");
        Uri uri = base.buildUpon().appendEncodedPath("v1/associate/local")
                .appendQueryParameter("association", session.getAssociationToken())
                .appendQueryParameter("port", Integer.toString(port)).build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
