/*
 * A CMPEventListener that discards its constructor argument and whose onSuccess ignores the
 * response, so a success has no effect.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import com.sg.welleza.api.cmp.CMPEventListener;

final class IdleCmpListener implements CMPEventListener {
    IdleCmpListener(BioInfoCMPUtil owner) {
    }

    @Override
    public final void onSuccess(Object response) {
    }
}
