/*
 * Sends one SOAP request over HTTP and returns the response body as a string. Subclasses fill the
 * protected fields before request is called. Request reads those fields, adds the SOAP version's
 * action and content-type headers, posts the payload and logs both directions.
 */
package com.almenia.sopa.soap;

import com.almenia.sopa.data.yaml.Config;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class RawSoapCall {
    private static final Logger log = Logger.getLogger(RawSoapCall.class.getName());

    protected SoapVersion version = SoapVersion.ONE_ONE;
    protected String endpoint = "";
    protected String action = "";
    protected Map<String, String> headers = new HashMap<>();
    protected String payload = "";

    public RawSoapCall() {}

    public HttpResponse<String> request() throws IOException, InterruptedException {
        // The timeout is in seconds and bounds both connecting and the whole request.
        Integer timeout = Config.get().getCallTimeout();
        // A new client is built for every call and closed when the try block exits.
        try (HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(timeout))
            .build()) {

            var builder = HttpRequest.newBuilder()
                .uri(URI.create(this.endpoint.strip()))
                .timeout(Duration.ofSeconds(timeout))
                .POST(HttpRequest.BodyPublishers.ofString(payload));

            for (var header : this.headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }

            // SOAP 1.1 carries the action in a SOAPAction header, while SOAP 1.2 puts it in
            // Content-Type, giving for action urn:Get the value application/soap+xml;
            // charset=utf-8; action="urn:Get".
            switch (version) {
                case ONE_ONE -> {
                    builder.header("SOAPAction", action);
                    builder.header("Content-Type", "text/xml; charset=utf-8");
                }
                case ONE_TWO -> {
                    builder.header("Content-Type",
                        "application/soap+xml; charset=utf-8; action=\"%s\"".formatted(action));
                }
            }

            HttpRequest request = builder.build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Logging happens only after a response arrives, so a failed send leaves no log line;
            // newlines are removed to keep each message on one line.
            log.info(">> %s %s: %s".formatted(request.method(), endpoint, payload.replace("\n", "")));
            log.info("<< %s: %s".formatted(response.statusCode(), response.body().replace("\n", "")));

            return response;
        }
    }

    public String getEndpoint() {
        return endpoint;
    }
}
