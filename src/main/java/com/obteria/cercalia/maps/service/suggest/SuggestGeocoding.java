/*
 * Resolves a chosen address into a coordinate. The overloads pull a city code, a street code and a
 * house number from an Address or a Poi. They then start an AsyncTask that queries the suggest
 * servlet with ctc, stc and stnum. The task reads response.coord x and y into a LatLng for the
 * callback. An Address that is a Poi and already has a coordinate is answered at once, with no
 * request. cancel stops only the latest task and its HTTP call.
 */
package com.obteria.cercalia.maps.service.suggest;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obteria.cercalia.maps.Cercalia;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.logger.Logger;
import com.obteria.cercalia.maps.model.Address;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.Poi;
import com.obteria.cercalia.maps.model.address.StreetProperties;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class SuggestGeocoding {

    private final Logger log = Logger.getInstance(SuggestGeocoding.class);
    private AsyncTask<Void, Void, JsonElement>  task;

    private SuggestGeocoding() {
    }

    public static SuggestGeocoding getInstance() {
        return new SuggestGeocoding();
    }


    public void geocoding(String cityCode, String streetCode, String houseNumber, final SuggestGeocodingCallback callback) {
        Utils.checkNonNull(callback);
        this.task = new SuggestServiceAsyncTask(cityCode, streetCode, houseNumber, callback).execute();
    }


    public void geocoding(Address address, final SuggestGeocodingCallback callback) {
        Utils.checkNonNull(address);
        Utils.checkNonNull(callback);
        if(address instanceof Poi && ((Poi) address).getCoordinate() != null) {
            // The callback runs synchronously on the caller's thread before this method returns,
            // and no task is started.
            callback.suggestGeocodingResponse(((Poi)address).getCoordinate(), true);
        } else {
            String cityCode = address.hasCity() ? address.getCity().getCode() : null;
            String streetCode = address.hasRoad() ? address.getRoad().getCode() : null;
            // A house number is sent only when the road's properties are StreetProperties; in
            // every other case it is null.
            String houseNumber = (address.hasRoad() && address.getRoad().hasProperties() && address.getRoad().getProperties() instanceof StreetProperties) ? ((StreetProperties) address.getRoad().getProperties()).getHouseNumer() : null;
            geocoding(cityCode, streetCode, houseNumber, callback);
        }
    }


    /**
     * Chosen when the argument's static type is Poi. Unlike the Address overload, this one always
     * queries the service, even when the Poi has a coordinate.
     */
    public void geocoding(Poi poi, final SuggestGeocodingCallback callback) {
        Utils.checkNonNull(poi);
        Utils.checkNonNull(callback);
        String cityCode = poi.hasCity() ? poi.getCity().getCode() : null;
        String streetCode = poi.hasRoad() ? poi.getRoad().getCode() : null;
        String houseNumber = (poi.hasRoad() && poi.getRoad().hasProperties() && poi.getRoad().getProperties() instanceof StreetProperties) ? ((StreetProperties) poi.getRoad().getProperties()).getHouseNumer() : null;
        geocoding(cityCode, streetCode, houseNumber, callback);
    }


    public void cancel() {
        if (task != null) task.cancel(true);
    }



    private class SuggestServiceAsyncTask extends AsyncTask<Void, Void, JsonElement> {
        private final String streetCode;
        private final String houseNumber;
        private final SuggestGeocodingCallback callback;
        private final String cityCode;
        private SuggestService service;
        private Call<JsonElement> call;

        /**
         * The codes may be null; only the callback is required.
         */
        public SuggestServiceAsyncTask(String cityCode, String streetCode, String houseNumber, final SuggestGeocodingCallback callback) {
            this.cityCode = cityCode;
            this.streetCode = streetCode;
            this.houseNumber = houseNumber;
            this.callback = Utils.checkNonNull(callback);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // call may still be null if cancellation happens before doInBackground has made the
            // request.
            if (call != null) call.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.cercalia.com/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            service = retrofit.create(SuggestService.class);
        }

        @Override
        protected JsonElement doInBackground(Void... voids) {
            try {
                call = service.suggest(Cercalia.getInstance().getCercaliaApiKey(), cityCode, streetCode, houseNumber);
                Response<JsonElement> result = call.execute();
                // The status code is not checked; an unsuccessful response gives a null body,
                // which is treated like a failure.
                return result != null ? result.body() : null;
            } catch (Exception e) {
                log.e("SuggestService", "error: ", e);
                return null;
            }
        }


        @Override
        protected void onPostExecute(JsonElement jsonElement) {
            super.onPostExecute(jsonElement);
            // An error is a missing body, a JSON null, or a top-level "error" member that is
            // present and not null.
            boolean hasError = jsonElement == null || jsonElement.isJsonNull() || (!(jsonElement.getAsJsonObject().get("error") == null || jsonElement.getAsJsonObject().get("error").isJsonNull()));
            LatLng response = getLatLngFromResponse(jsonElement);
            if(callback != null) {
                // An error is reported only when no coordinate was parsed, so a coordinate that
                // was found takes priority over the error flag.
                callback.suggestGeocodingResponse(response, hasError && response == null ? true : false);
            }
        }



        private LatLng getLatLngFromResponse(JsonElement response) {
            if(response != null) {
                try {
                    // If response, coord, x or y is absent, this throws and the method returns
                    // null.
                    JsonObject coords = response.getAsJsonObject().get("response").getAsJsonObject().get("coord").getAsJsonObject();
                    String x = coords.get("x").getAsString();
                    String y = coords.get("y").getAsString();
                    return new LatLng(y, x);
                } catch (Exception e) {
                    log.e("SuggestService", "error: " + e.getMessage(), e);
                }
            }
            return null;
        }
    }

    private interface SuggestService {
        /**
         * The city code, street code and house number are sent as ctc, stc and stnum.
         */
        @GET("suggest/SuggestServlet")
        Call<JsonElement> suggest(@Query("key") String key,
                                       @Query("ctc") String cityCode,
                                       @Query("stc") String streetCode,
                                       @Query("stnum") String houseNumber);
    }



    public interface SuggestGeocodingCallback {
        /**
         * latLng is null when no coordinate could be read from the response.
         */
        void suggestGeocodingResponse(LatLng latLng, boolean isError);
    }
}
