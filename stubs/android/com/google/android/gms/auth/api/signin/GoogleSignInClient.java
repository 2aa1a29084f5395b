// Plain stand-in for Google Sign-In (play-services-auth): starts a sign-in (the stand-in SignInHubActivity) and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class).putStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES, options.scopeUris());
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(context, null);
        // The task is already complete when returned, whereas the library's finishes later, once
        // Play services has signed out.
        return Tasks.forResult(null);
    }
}
