// Stand-in for com.facebook.RequestAsyncTask of the Facebook Android SDK 3.x (not served by any registry):
// runs its requests against FakeFacebookAccounts and calls each request's callback on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestAsyncTask {
	private final List<Request> requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = new ArrayList<Request>(Arrays.asList(requests));
	}

	public RequestAsyncTask execute() {
		// Unlike the SDK, requests also run on the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<Response> result = new ArrayList<Response>();
				for (Request request : requests) {
					result.add(request.execute());
				}
				for (Response response : result) {
					response.getRequest().deliver(response);
				}
			}
		});
		return this;
	}
}
