package com.dalteren.conversion.networkconfig;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;

/**
 * Holds the one Retrofit instance and the service built from it. Replies are delivered on the main
 * thread, where the screens handle them.
 */
public class ApiManager {
    private static ApiManager apiManager;
    private final DailyService dailyService;

    private ApiManager() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .callbackExecutor(new Executor() {
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        dailyService = retrofit.create(DailyService.class);
    }

    public static synchronized ApiManager getInstence() {
        if (apiManager == null) {
            apiManager = new ApiManager();
        }
        return apiManager;
    }

    public DailyService getDailyService() {
        return dailyService;
    }
}
