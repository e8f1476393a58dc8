/*
 * Fetches two kinds of remote data for the app. A publisher's publication list arrives as XML and
 * is parsed with SAX into publications that are handed to a listener. The archive settings are
 * fetched through Retrofit with SettingsSerializer and delivered either as LiveData or through a
 * SettingsCallback. Both settings methods wrap the outcome in a DataWrapper that holds either the
 * parsed Settings or the Throwable from a failed or non-successful call. Every request is
 * asynchronous, so each method returns before any result arrives.
 */
package com.evmerix.web.repositories;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evmerix.R;
import com.evmerix.core.AppConstants;
import com.evmerix.core.AppContext;
import com.evmerix.ds.Settings;
import com.evmerix.viewModels.DataWrapper;
import com.evmerix.web.WebService;
import com.evmerix.web.serializers.PublicationsListParser;
import com.evmerix.web.serializers.SettingsSerializer;
import com.evmerix.web.services.APIGetSettingsService;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SettingsRepository extends BaseLoadingRepository {

    /**
     * Sends a GET for the given publisher's publication list and reports back only through the
     * listener: onFailure with the transport error text, or onSuccess with the collected
     * publications once parsing finishes.
     */
    public void executePublicationsListAPI(String publisherID, final PublicationsListParser.PublicationsListParserListener listener) {

        String publicationListLink = "http://api.publisher-service.example/?method=get_publication_list&publisher_id=" + publisherID;
        WebService ws = new WebService(publicationListLink);
        // The handler is an inner class of this WebService instance, hence the ws.new syntax; its
        // onSuccess or onFailure runs when the request finishes.
        ws.getRequest(ws.new WebResultsHandler() {

            @Override
            protected void onFailure(String error) {
                listener.onFailure(error);
            }

            @Override
            protected void onSuccess(String response) {

                AppConstants.longInfo("response is : " + response);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                try {
                    SAXParser saxParser = spf.newSAXParser();
                    XMLReader xmlReader = saxParser.getXMLReader();
                    // external entities resolve to empty content
                    xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                    // The parser gathers results in its public publications list, which is read
                    // after parse returns; it is given the same listener that receives onSuccess
                    // below.
                    PublicationsListParser parser = new PublicationsListParser(listener);
                    xmlReader.setContentHandler(parser);
                    xmlReader.parse(new InputSource(new StringReader(response)));

                    AppConstants.longInfo("document parsed succedded" + parser.publications);
                    // Reached only when parse completes without a SAXException or IOException, so
                    // a malformed document never reaches onSuccess; a document with no matching
                    // publication elements yields an empty list.
                    listener.onSuccess(parser.publications);


                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    listener.onFailure(e.getLocalizedMessage());
                } catch (SAXException e) {
                    e.printStackTrace();
                    listener.onFailure(e.getLocalizedMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFailure(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Starts the settings request and returns a LiveData at once. It stays empty until the
     * callback sets the wrapper once, with either Settings data or a Throwable. Observers added
     * later still get that value, because LiveData keeps its latest value.
     */
    public LiveData<DataWrapper<Settings>> executeSettings() {

        MutableLiveData<DataWrapper<Settings>> archiveLiveData = new MutableLiveData<>();
        // One wrapper per request: success fills the data and failure fills the throwable, and the
        // same object is posted either way.
        DataWrapper archiveDataWrapper = new DataWrapper();

        // SettingsSerializer is registered for Settings, so the body is read from the archive
        // object's attributes.
        final Retrofit retrofitArchiveSettings = getRetrofitInstance(Settings.class, new SettingsSerializer(), "https://docs.publisher-service.example/");
        final APIGetSettingsService settingsService = retrofitArchiveSettings.create(APIGetSettingsService.class);

        // The publisher id comes from a localized string resource, so it can vary with the device
        // locale; AppContext.mcontext must be non-null here.
        String publisherID = AppContext.mcontext.getString(R.string.localized_publisher_name);

        settingsService.getSettings(publisherID, defaultTimeStamp()).enqueue(new Callback<Settings>() {

            @Override
            public void onResponse(Call<Settings> call, Response<Settings> response) {
                // Retrofit gives a null body for non-2xx responses, so those go to onFailure.
                if (!response.isSuccessful()) {
                    // Keeps a single error path: the wrapper gets the HttpException, and observers
                    // see it just as they see a network failure.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // A successful response can still carry a null body, for example on 204, and that
                // null is then stored as the data.
                Settings archiveSettings = response.body();
                archiveDataWrapper.setData(archiveSettings);
                archiveLiveData.setValue(archiveDataWrapper);
                Log.d("Constraints", "Settings Loaded: " + archiveSettings);
            }

            @Override
            public void onFailure(Call<Settings> call, Throwable t) {
                Log.d("Constraints", "Failed search: " + t.toString());
                archiveDataWrapper.setThrowable(t);
                archiveLiveData.setValue(archiveDataWrapper);
            }
        });

        return archiveLiveData;
    }

    /**
     * Hears the result of the callback form of executeSettings.
     */
    public interface SettingsCallback<T> {
        /**
         * Receives the finished DataWrapper once per request, on success and on failure alike.
         */
        void onResponse(T response);
    }

    /**
     * Sends the same request as the LiveData form but hands the wrapper to the callback. The
     * method returns immediately, and the callback fires once, with data set on success or
     * throwable set on any failure or non-successful status.
     */
    public void executeSettings(SettingsCallback<DataWrapper> callback) {

        DataWrapper archiveDataWrapper = new DataWrapper();

        final Retrofit retrofitArchiveSettings = getRetrofitInstance(Settings.class, new SettingsSerializer(), "https://docs.publisher-service.example/");
        final APIGetSettingsService settingsService = retrofitArchiveSettings.create(APIGetSettingsService.class);

        String publisherID = AppContext.mcontext.getString(R.string.localized_publisher_name);

        settingsService.getSettings(publisherID, defaultTimeStamp()).enqueue(new Callback<Settings>() {

            @Override
            public void onResponse(Call<Settings> call, Response<Settings> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Settings archiveSettings = response.body();
                archiveDataWrapper.setData(archiveSettings);
                Log.d("Constraints", "Settings Loaded: " + archiveSettings);
                Log.d("Constraints", "Settings Loaded response: " + response);
                callback.onResponse(archiveDataWrapper);
            }

            @Override
            public void onFailure(Call<Settings> call, Throwable t) {
                Log.d("Constraints", "Failed search: " + t.toString());
                AppConstants.longInfo("Settings Loaded Failed" + t.toString());
                archiveDataWrapper.setThrowable(t);
                // The callback gets the same wrapper type on both paths, so it tells success from
                // failure by which field is set.
                callback.onResponse(archiveDataWrapper);
            }
        });
    }
}
