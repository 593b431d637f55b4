package restimpl;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Builds the HTTP client of the account calls. The system property veltetra.accounts (a base
 * address such as "http://127.0.0.1:8080") sends every request there instead of the address the
 * caller names; without it the caller's address stays.
 */
public class RestClientBuilder {
    public OkHttpClient build() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String setting = System.getProperty("veltetra.accounts");
        if (setting != null) {
            HttpUrl base = HttpUrl.get(setting);
            builder.addInterceptor(chain -> {
                HttpUrl url = chain.request().url().newBuilder()
                        .scheme(base.scheme()).host(base.host()).port(base.port()).build();
                return chain.proceed(chain.request().newBuilder().url(url).build());
            });
        }
        return builder.build();
    }
}
