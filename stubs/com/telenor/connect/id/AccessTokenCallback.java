/*
 * Stand-in for the operator login SDK: answers of ConnectSdk.getValidAccessToken.
 */
package com.telenor.connect.id;

import retrofit2.Call;
import retrofit2.Response;

public interface AccessTokenCallback {

    void success(String accessToken);

    /** Typed, so that both raw and typed overrides compile. */
    void unsuccessfulResult(Response<ConnectTokensTO> response, boolean tryAgain);

    void failure(Call<ConnectTokensTO> call, Throwable error);

    void noSignedInUser();
}
