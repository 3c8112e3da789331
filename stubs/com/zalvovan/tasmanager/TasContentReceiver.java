// Stand-in for the TAS manager app's receiver, which can't be had here: it answers
// com.zalvovan.tas.action.GET_TAS_CONTENT with RESOLVE_TAS_CONTENT carrying the expansion's bytes
// (its class file) in android.intent.extra.STREAM. Whoever plays the device registers it, on a context of
// the TAS manager package holding com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT, which TasLoader asks of the sender.
package com.zalvovan.tasmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.tas.expansion.TasExpansion;

import java.io.IOException;
import java.io.InputStream;

public class TasContentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try (InputStream in = TasExpansion.class.getResourceAsStream("TasExpansion.class")) {
            Intent answer = new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT",
                    Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null));
            answer.putExtra(Intent.EXTRA_STREAM, in.readAllBytes());
            context.sendBroadcast(answer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
