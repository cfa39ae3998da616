/*
 * Connects Retrofit to Gson. For each declared body type it asks Gson for a TypeAdapter and wraps
 * it in a request or response converter. Requests are written as UTF-8 JSON into an in-memory
 * buffer. Responses are read from the body's character stream, and the body is always closed
 * afterwards.
 */
package com.zalmevik.news.http.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter factory that hands every request and response type to the given Gson, reading
 * and writing in lenient mode.
 */
public class LenientGsonConverterFactory extends Converter.Factory {
    /**
     * This is the only way to build the factory, since the constructor is private.
     */
    public static LenientGsonConverterFactory create(Gson gson) {
        return new LenientGsonConverterFactory(gson);
    }

    private final Gson gson;

    /**
     * A null Gson fails here, when the factory is created, rather than at the first request.
     */
    private LenientGsonConverterFactory(Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.gson = gson;
    }

    /**
     * Claims every type and never returns null, so Retrofit never asks any converter factory added
     * after this one.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations, Retrofit retrofit) {
        // The adapter is looked up for the exact declared type, so generic types such as lists
        // keep their element type.
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<Object>(gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // The same holds for request bodies: any @Body type is serialized by this Gson.
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<Object>(gson, adapter);
    }

    /**
     * An inner, non-static class, so each instance also holds a reference to the enclosing
     * factory.
     */
    public class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
        /**
         * The media type becomes the request body's content type, so every request is sent as
         * UTF-8 JSON.
         */
        private final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
        private final Charset charset = Charset.forName("UTF-8");

        private final Gson gson;
        private final TypeAdapter<T> adapter;

        GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            return toRequestBody(value);
        }

        public RequestBody toRequestBody(T value) throws IOException {
            Buffer buffer = new Buffer();
            OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), charset);
            // newJsonWriter carries over this Gson's own settings, such as null serialization and
            // HTML escaping, before leniency is switched on.
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            // Lenient mode lets the writer accept values that strict mode rejects.
            jsonWriter.setLenient(true);
            adapter.write(jsonWriter, value);
            // Closing flushes the OutputStreamWriter into the buffer. Reading the bytes before
            // this could give a truncated or empty body.
            jsonWriter.close();
            // readByteString drains the buffer into an immutable copy, so the body keeps no tie to
            // the buffer.
            return RequestBody.create(mediaType, buffer.readByteString());
        }

    }

    public class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private final Gson gson;
        private final TypeAdapter<T> adapter;

        GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            return fromResponseBody(value);
        }

        public T fromResponseBody(ResponseBody value) throws IOException {
            // charStream decodes using the charset the response declares, falling back to UTF-8.
            JsonReader jsonReader = gson.newJsonReader(value.charStream());
            // Lenient mode lets responses that are not strictly valid JSON still parse.
            jsonReader.setLenient(true);
            try {
                // Only the first JSON value is read, and nothing checks that the document ends
                // there, so any trailing text is left unread. An empty body makes the reader throw
                // EOFException.
                return adapter.read(jsonReader);
            } finally {
                // Closing in finally releases the response even when the adapter throws on
                // malformed JSON.
                value.close();
            }
        }
    }

}
