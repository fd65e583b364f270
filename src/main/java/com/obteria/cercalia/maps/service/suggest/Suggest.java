/*
 * Autocompletes free text into streets, cities and points of interest using the suggest servlet.
 * suggest starts an AsyncTask that runs up to two requests one after the other on a background
 * thread. One request uses getype for the street and city types, and the other uses pois=1 for
 * POIs. Their bodies go into slots 0 and 1 of an array. onPostExecute parses each slot and merges
 * the results into a single list, with streets and cities first and POIs after. It also passes the
 * raw JSON of both slots and an error flag to the callback. The type list lives on the instance,
 * so the four-argument suggest and setTypes change it for later calls.
 */
package com.obteria.cercalia.maps.service.suggest;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.obteria.cercalia.maps.Cercalia;
import com.obteria.cercalia.maps.Utils;
import com.obteria.cercalia.maps.logger.Logger;
import com.obteria.cercalia.maps.model.Address;
import com.obteria.cercalia.maps.model.Poi;
import com.obteria.cercalia.maps.model.cercalia.Suggestion;
import com.obteria.cercalia.maps.model.cercalia.SuggestionPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public class Suggest {

    private final Logger log = Logger.getInstance(SuggestGeocoding.class);
    private AsyncTask<Void, Void, JsonElement[]> task;
    /**
     * By default all three types are used, so a plain suggest call runs both requests.
     */
    private Type[] types = new Type[] {Type.STREET, Type.CITY, Type.POIS};

    private Suggest() {

    }

    public static Suggest getInstance() {
        return new Suggest();
    }


    public void suggest(String t, final SuggestCallback callback) {
        Utils.checkNonNull(t);
        Utils.checkNonNull(callback);
        // Uses the instance's current types, which earlier calls to the four-argument overload or
        // setTypes may have replaced.
        task = new SuggestServiceAsyncTask(t, types, null, callback).execute();
    }


    /**
     * filters may be null; in that case the request carries no extra query parameters.
     */
    public void suggest(String t, Type[] types, Map<String, String> filters, final SuggestCallback callback) {
        Utils.checkNonNull(t);
        Utils.checkNonNull(callback);
        // The types are stored on the instance, so later two-argument calls reuse them.
        this.types = types;
        task = new SuggestServiceAsyncTask(t, types, filters, callback).execute();
    }


    public void cancel() {
        if (task != null) task.cancel(true);
    }



    private class SuggestServiceAsyncTask extends AsyncTask<Void, Void, JsonElement[]> {

        private final Map<String, String> filters;
        private final SuggestCallback callback;
        private final String t;
        private final Type[] types;
        private SuggestService service;
        /**
         * Holds whichever request is in progress, so onCancelled cancels the current one, not
         * both.
         */
        private Call<JsonElement> call;
        /**
         * Set when either request throws. The callback then reports an error even if the other
         * request succeeded.
         */
        private boolean failed;

        private SuggestServiceAsyncTask(String t, Type[] types, Map<String, String> filters, final SuggestCallback callback) {
            this.t = Utils.checkNonNull(t);
            this.types = types;
            this.filters = filters;
            this.callback = Utils.checkNonNull(callback);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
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
        protected JsonElement[] doInBackground(Void... voids) {
            // Slot 0 is for streets and cities, and slot 1 is for POIs. A slot stays null if it
            // was not requested or its request failed.
            final JsonElement[] list = new JsonElement[2];
            if(contains(Type.CITY) || contains(Type.STREET) ) {
                try {
                    // getTypeParam encodes every stored type, including POIS. For example,
                    // {STREET, CITY, POIS} gives getype "st,ct,p".
                    call = service.suggest(Cercalia.getInstance().getCercaliaApiKey(), getTypeParam(), t, getFilters());
                    Response<JsonElement> result = call.execute();
                    // The status code is not checked. Retrofit's body() is null for an
                    // unsuccessful response, which leaves the slot null.
                    list[0] = result != null ? result.body() : null;
                } catch (Exception e) {
                    failed = true;
                    log.e("SuggestService", "error: ", e);
                }
            }
            if(contains(Type.POIS)) {
                try {
                    // Passing an int selects the second overload, which sends pois=1 instead of
                    // getype.
                    call = service.suggest(Cercalia.getInstance().getCercaliaApiKey(), 1, t, getFilters());
                    Response<JsonElement> result = call.execute();
                    list[1] = result != null ? result.body() : null;
                } catch (Exception e) {
                    failed = true;
                    log.e("SuggestService", "error: ", e);
                }
            }
            return list;
        }

        private Map<String, String> getFilters() {
            // Retrofit rejects a null @QueryMap, so an empty map is sent when there are no
            // filters.
            return filters == null ? new HashMap<String, String>() : filters;
        }

        @Override
        protected void onPostExecute(JsonElement[] jsonElement) {
            super.onPostExecute(jsonElement);
            // doInBackground always returns a two-slot array, so the reported error flag depends
            // on failed.
            boolean hasError = jsonElement == null || jsonElement.length < 2;
            List<Address> response = new ArrayList<>();
            if(contains(Type.CITY) || contains(Type.STREET)) {
                if(jsonElement != null && jsonElement.length >= 1 && jsonElement[0] != null ) {
                    // Street and city results are added before POI results, which fixes the order
                    // of the merged list.
                    response.addAll(createResponse(jsonElement[0]));
                }
            }
            if(contains(Type.POIS)) {
                if(jsonElement != null && jsonElement.length >= 2 && jsonElement[1] != null) {
                    response.addAll(createResponsePoi(jsonElement[1]));
                }
            }
            if(callback != null) {
                String[] nativeResponse = new String[2];
                // The raw JSON of each slot is given as text, or null when that slot was not
                // requested or failed.
                nativeResponse[0] = (!hasError && jsonElement[0] != null ) ? jsonElement[0].toString() : null;
                nativeResponse[1] = (!hasError && jsonElement[1] != null ) ? jsonElement[1].toString() : null;
                callback.response(response, nativeResponse, hasError || failed ? true : false);
            }
        }

        /**
         * Builds the getype value from each type's code (st, ct or p), joined by
         * Utils.arrayToStringSeparated with a comma.
         */
        private String getTypeParam() {
            final List<String> typesArray = new ArrayList<>();
            for (Type type : types) {
                typesArray.add(type.toString());
            }
            return Utils.arrayToStringSeparated(typesArray, ",");
        }

        /**
         * Linear scan of the stored types; an empty array means neither request runs.
         */
        private boolean contains(Type type) {
            for (Type t : types) {
                if(t.equals(type)) {
                    return true;
                }
            }
            return false;
        }

        private List<Address> createResponse(JsonElement response) {
            List<Address> addressList = new ArrayList<>();
            if(response != null) {
                try {
                    // Reads the response.docs array and maps each entry through Suggestion.create.
                    // A parse error is logged and returns the entries added so far.
                    String docs = response.getAsJsonObject().get("response").getAsJsonObject().get("docs").toString();
                    Suggestion[] listDocs = new Gson().fromJson(docs, Suggestion[].class);
                    for (Suggestion doc : listDocs) {
                        addressList.add(doc.create());
                    }
                } catch (Exception e) {
                    log.e("SuggestService", "error: " + e.getMessage(), e);
                }
            }
            return addressList;
        }

        private List<Poi> createResponsePoi(JsonElement response) {
            List<Poi> addressList = new ArrayList<>();
            if(response != null) {
                try {
                    String docs = response.getAsJsonObject().get("response").getAsJsonObject().get("docs").toString();
                    // Same path as createResponse, but each entry is read as SuggestionPoi. The
                    // resulting Poi objects are added to the Address list.
                    SuggestionPoi[] listDocs = new Gson().fromJson(docs, SuggestionPoi[].class);
                    for (SuggestionPoi doc : listDocs) {
                        addressList.add(doc.create());
                    }
                } catch (Exception e) {
                    log.e("SuggestService", "error: " + e.getMessage(), e);
                }
            }
            return addressList;
        }
    }

    private interface SuggestService {
        /**
         * Street and city lookup, with the getype codes joined by commas.
         */
        @GET("suggest/SuggestServlet")
        Call<JsonElement> suggest(@Query("key") String key,
                                  @Query("getype") String types,
                                  @Query("t") String t,
                                  @QueryMap Map<String, String> filters);


        /**
         * POI lookup, which shares the servlet path but selects POIs through the pois parameter.
         */
        @GET("suggest/SuggestServlet")
        Call<JsonElement> suggest(@Query("key") String key,
                                  @Query("pois") int pois,
                                  @Query("t") String t,
                                  @QueryMap Map<String, String> filters);
    }





    public interface SuggestCallback {
        /**
         * nativeResponse always has two slots: street and city JSON first, then POI JSON. Either
         * slot may be null.
         */
        void response(List<Address> suggestions, String[] nativeResponse, boolean isError);
    }

    public enum Type {
        STREET,
        CITY,
        POIS;



        @Override
        public String toString() {
            switch (this) {
                case POIS:
                    return "p";
                case STREET:
                    return "st";
                case CITY:
                    return "ct";
                default:
                    return "";
            }
        }
    }

    public static class Filter {
        /**
         * Keys for the filters map passed to suggest; each entry becomes a query parameter.
         */
        public static final String ctryc = "ctryc"; //Country code
        public static final String regc = "regc"; //Region code
        public static final String subregc = "subregc"; //Sub-region code
        public static final String munc = "munc"; //Municipality code
        public static final String rscp = "rscp"; //Road type in proximity of a certain position
        public static final String rsc = "rsc"; //Road type code

        public static final String poicat = "poicat"; //POI category
    }

    public static class Pois {
        /**
         * Fixed code strings, one per place kind.
         */
        public static final String Airport = "C005";
        public static final String Camping = "7360";
        public static final String Casino = "C036";
        public static final String Company = "9383";
        public static final String ConventionCenter = "C043";
        public static final String CultCenter = "7376";
        public static final String CulturalCenter = "7319";
        public static final String Ferry = "C006";
        public static final String Golf = "9911";
        public static final String Hospital = "C009";
        public static final String Hotel = "C013";
        public static final String ImportantTouristAttraction = "C037";
        public static final String Mall = "C010";
        public static final String Museum = "C030";
        public static final String Park = "LU01";
        public static final String Port = "7347";
        public static final String PublicAdministration = "7367";
        public static final String PublicTransportStop = "9942";
        public static final String School = "D00ESC";
        public static final String Stadium = "C015";
        public static final String TerminalAirport = "7389";
        public static final String Theater = "C031";
        public static final String ThemePark = "C045";
        public static final String TrainStation = "C004";
        public static final String University = "7377";
        public static final String Zoo = "C048";
    }



    /**
     * Returns the stored array itself, so changes made by the caller affect later suggest calls.
     */
    public Type[] getTypes() {
        return types;
    }

    public void setTypes(Type[] types) {
        this.types = types;
    }
}
