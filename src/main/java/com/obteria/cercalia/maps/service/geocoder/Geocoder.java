/*
 * Reverse geocoding turns a LatLng into a list of Address objects. getFromLocation starts an
 * AsyncTask. The task builds a Retrofit client in onPreExecute, then calls the request API with
 * cmd=reversegeocoding on a background thread. Back on the UI thread, onPostExecute parses the
 * JSON into addresses and hands them to the callback. The parser reads cercalia.proximity.gelist,
 * taking its ge entries and a shared type string. An instance remembers only its latest task, and
 * cancel stops that task and its HTTP call.
 */
package com.obteria.cercalia.maps.service.geocoder;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obteria.cercalia.maps.Cercalia;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.logger.Logger;
import com.obteria.cercalia.maps.model.Address;
import com.obteria.cercalia.maps.model.LatLng;
import com.obteria.cercalia.maps.model.cercalia.Ge;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class Geocoder {

    private final Logger log = Logger.getInstance(Geocoder.class);
    /**
     * Holds only the most recent task, so cancel cannot reach tasks started by earlier calls.
     */
    private AsyncTask<Void, Void, JsonElement>  task;

    private Geocoder() {
    }

    /**
     * Each call builds a new instance, so each caller can cancel only its own requests.
     */
    public static Geocoder getInstance() {
        return new Geocoder();
    }

    public void getFromLocation(LatLng latLng, final ReverseGeocodingCallback callback) {
        Utils.checkNonNull(latLng);
        Utils.checkNonNull(callback);
        // AsyncTask.execute must be invoked on the main thread, because onPreExecute runs on the
        // thread that calls it.
        this.task = new ReverseGeocodingServiceAsyncTask(latLng, callback).execute();
    }


    public void cancel() {
        // cancel(true) may interrupt the background thread. AsyncTask then runs onCancelled
        // instead of onPostExecute, so the callback is not invoked. Before any request has been
        // made, this does nothing.
        if (task != null) task.cancel(true);
    }




    private class ReverseGeocodingServiceAsyncTask extends AsyncTask<Void, Void, JsonElement> {
        private static final String CMD_REVERSEGEOCODING = "reversegeocoding";
        private final LatLng latLng;
        private final ReverseGeocodingCallback callback;
        private GeocoderService service;
        private Call<JsonElement> call;

        private ReverseGeocodingServiceAsyncTask(LatLng latLng, final ReverseGeocodingCallback callback) {
            this.latLng = Utils.checkNonNull(latLng);
            this.callback = Utils.checkNonNull(callback);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // call is assigned only once doInBackground reaches the request, so it can still be
            // null here.
            if (call != null) call.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.cercalia.com/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            service = retrofit.create(GeocoderService.class);
        }

        @Override
        protected JsonElement doInBackground(Void... voids) {
            try {
                // The mo parameter is latitude, a comma and longitude; for example, lat 41.38 and
                // lng 2.17 give "41.38,2.17".
                call = service.reversegeocoding(Cercalia.getInstance().getCercaliaApiKey(), CMD_REVERSEGEOCODING, latLng.getLat()+","+latLng.getLng());
                Response<JsonElement> result = call.execute();
                // Any status other than 200, or any exception below, yields null, which
                // onPostExecute counts as an error.
                return result.code() == 200 ? result.body() : null;
            } catch (Exception e) {
                log.e("ReverseGeocodingServiceAsyncTask", "Error: "+e.getMessage(),e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JsonElement jsonElement) {
            super.onPostExecute(jsonElement);
            // An error is a missing body, a JSON null, or a top-level "error" member that is
            // present and not null. For example, {"error":{}} gives true, while {"cercalia":{}}
            // gives false.
            boolean hasError = jsonElement == null || jsonElement.isJsonNull() || (!(jsonElement.getAsJsonObject().get("error") == null || jsonElement.getAsJsonObject().get("error").isJsonNull()));
            List<Address> response = createResponse(jsonElement);
            // The parsed list is always passed, possibly empty; the raw JSON text is passed only
            // when there is no error.
            callback.suggestresponse(response, !hasError ? jsonElement.toString() : null,  hasError ? true : false);
        }

        /**
         * Pairs every ge entry with the single gelist type and keeps the non-null results of
         * Ge.create. An exception is logged and returns whatever was collected up to that point.
         */
        private List<Address> createResponse(JsonElement response) {
            final List<Address> addressList = new ArrayList<>();
            try {
                final List<Ge> listGe = getCercaliaGe(response);
                final String type = getCercaliaGeType(response);
                for (Ge ge : listGe) {
                    Address address = ge.create(type);
                    if(address != null) {
                        addressList.add(address);
                    }
                }
            } catch (Exception e) {
                log.e("ReverseGeocodingServiceAsyncTask: createResponse", "Error: "+e.getMessage(),e);
            }
            return addressList;
        }

        private String getCercaliaGeType(JsonElement jsonElement) {
            String type = "";
            try {
                // If any object on the path cercalia.proximity.gelist is absent, this throws, and
                // the method falls back to an empty type.
                JsonElement typeElem = jsonElement.getAsJsonObject().get("cercalia").getAsJsonObject().get("proximity").getAsJsonObject().get("gelist").getAsJsonObject().get("type");
                type = typeElem == null || typeElem.isJsonNull() ? "" : typeElem.getAsString();
            } catch (Exception e) {
                log.e("ReverseGeocodingServiceAsyncTask: getCercaliaGeType", "Error: "+e.getMessage(),e);
                type = "";
            }
            return type;
        }

        private List<Ge> getCercaliaGe(JsonElement jsonElement) {
            try {
                // The service may return ge as a single object or as an array; both forms become a
                // list. If the path is absent, the result is an empty list.
                JsonElement jsonGe = jsonElement.getAsJsonObject().get("cercalia").getAsJsonObject().get("proximity").getAsJsonObject().get("gelist").getAsJsonObject().get("ge");
                if(!jsonGe.isJsonArray()) {
                    return geListFromJsonObject(jsonGe);
                } else {
                    return geListFromJsonArray(jsonGe);
                }
            } catch (Exception e) {
                log.e("ReverseGeocodingServiceAsyncTask: getCercaliaGe", "Error: "+e.getMessage(),e);
                return new ArrayList<>();
            }
        }

        private List<Ge> geListFromJsonArray(JsonElement jsonGe) {
            List<Ge> geList = new ArrayList<>();
            JsonArray array = jsonGe.getAsJsonArray();
            JsonObject geJson;
            for (int i=0; i < array.size(); i++) {
                // JSON null entries in the array are skipped rather than passed to Gson.
                geJson = !array.get(i).isJsonNull() ? array.get(i).getAsJsonObject() : null;
                if(geJson != null) {
                    Ge ge = new Gson().fromJson(geJson.toString(), Ge.class);
                    if(ge != null) {
                        geList.add(ge);
                    }
                }
            }
            return geList;
        }

        private List<Ge> geListFromJsonObject(JsonElement jsonGe) {
            List<Ge> geList = new ArrayList<>();
            String geJsonString = jsonGe.getAsJsonObject().toString();
            Ge ge = new Gson().fromJson(geJsonString, Ge.class);
            if(ge != null) {
                geList.add(ge);
            }
            return geList;
        }
    }



    /**
     * Retrofit interface for the request API. Its three query parameters carry the key, the
     * command and the coordinates.
     */
    private interface GeocoderService {
        @GET("api/RequestsAPI")
        Call<JsonElement> reversegeocoding(@Query("key") String cercaliaApiKey,
                                       @Query("cmd") String cmd,
                                       @Query("mo") String coords);
    }

    public interface ReverseGeocodingCallback {
        /**
         * suggestions may be empty. nativeSuggestions is the raw response JSON, or null when
         * isError is true.
         */
        void suggestresponse(List<Address> suggestions, String nativeSuggestions, boolean isError);
    }
}
