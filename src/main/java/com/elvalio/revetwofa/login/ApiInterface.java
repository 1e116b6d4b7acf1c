package com.elvalio.revetwofa.login;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * This ApiService is used for verification of SafetyNet API Response basic Integrity and that request is coming from Legitimate Source.
 */

public interface ApiInterface {
    /**
     * Retrofit needs this base URL to end with "/" so that the relative "verify" path resolves
     * under attestations/.
     */
    String URL_BASE = "https://www.googleapis.com/androidcheck/v1/attestations/";

    @Headers("Content-Type: application/json")
    @POST("verify")
    Call<JsonElement> safetyNetApiCall(@Query("key") String key, @Body String data);
}
