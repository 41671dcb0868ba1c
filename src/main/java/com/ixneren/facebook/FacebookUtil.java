/*
 * Wraps Facebook Graph SDK calls. isLoggedIn reports whether the SDK holds a current access token.
 * FacebookPhotoFetcher sends an asynchronous request for a user's uploaded photos and reports the
 * outcome through four abstract callbacks that subclasses implement, while UserData is an
 * immutable holder of profile strings set once by its constructor.
 */
package com.ixneren.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.ixneren.common.Proguard;
import com.ixneren.common.android.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtil {

  public static boolean isLoggedIn(){
    return AccessToken.getCurrentAccessToken() != null;
  }

  /**
   * fetchUploadedPhotos returns before any callback runs, because results arrive later on the
   * callback the SDK invokes when the request completes.
   */
  public static abstract class FacebookPhotoFetcher {
    protected static final String TAG = FacebookPhotoFetcher.class.getSimpleName();

    public void fetchUploadedPhotos(String userId, String fields){

      Bundle parameters = new Bundle();
      // Requests exactly the two fields the callback reads; a photo entry missing either one makes
      // getString throw JSONException.
      parameters.putString("fields", "source,picture");

      GraphRequest request =
          new GraphRequest(AccessToken.getCurrentAccessToken(),
              "/" + userId + "/photos/uploaded",
              parameters,
              HttpMethod.GET,
              new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                  // For each response the order is onNoPhotos, or one onPhotoFound per entry, or
                  // onError, then onFinished. If parsing fails midway, for example on the third of
                  // five entries, two onPhotoFound calls have already run before onError and
                  // onFinished.
                  try {
                    if (response.getError() == null) {
                      JSONObject json = response.getJSONObject();
                      JSONArray jarray = json.getJSONArray("data");
                      AppLog.debug(TAG, "Got: " + jarray.length() + " pictures.");
                      if (jarray.length() == 0) {
                        onNoPhotos();
                      } else {
                        for (int i = 0; i < jarray.length(); i++) {
                          JSONObject o = jarray.getJSONObject(i);
                          // picture goes to the thumbUrl parameter and source goes to the second
                          // parameter.
                          String picUrl = o.getString("picture");
                          String sourceUrl = o.getString("source");
                          onPhotoFound(picUrl, sourceUrl);
                        }
                      }
                    } else {
                      onError(response.getError().getErrorMessage());
                    }
                  } catch (JSONException e) {
                    onError(e.getLocalizedMessage());
                  }
                  onFinished();
                }
              });
      request.setVersion("v2.10");
      request.executeAsync();
    }

    public abstract void onNoPhotos();
    public abstract void onPhotoFound(String thumbUrl, String urlUrl);
    public abstract void onFinished();
    public abstract void onError(String errorMessage);
  }


  /**
   * Fields are set only by the constructor with no validation, so any getter may return null.
   */
  public static class UserData implements Proguard.Keep {

    private String id;
    private String displayName;
    private String email;
    private String gender;
    private String birthday;
    private String ageRange;
    private String timeZone;
    private String currency;

    public UserData(String id, String displayName, String email, String gender,
        String birthday, String ageRange, String timeZone, String currency) {
      this.id = id;
      this.displayName = displayName;
      this.email = email;
      this.gender = gender;
      this.birthday = birthday;
      this.ageRange = ageRange;
      this.timeZone = timeZone;
      this.currency = currency;
    }

    public String getId() {
      return id;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getEmail() {
      return email;
    }

    public String getGender() {
      return gender;
    }

    public String getBirthday() {
      return birthday;
    }

    public String getAgeRange() {
      return ageRange;
    }

    public String getTimeZone() {
      return timeZone;
    }

    public String getCurrency() {
      return currency;
    }
  }
}
