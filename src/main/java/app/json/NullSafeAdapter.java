/*
 * Base for JSON adapters built on Gson's streaming reader and writer. Subclasses implement write
 * and read. toJson runs write into a JsonBuffer and returns the element it built, turning any
 * IOException into an unchecked JsonIOException. nullSafe returns a wrapper that writes JSON null
 * for a null value and returns null on a JSON null token; otherwise it delegates to this adapter.
 */
package app.json;

import java.io.IOException;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import json.adapters.JsonBuffer;

public abstract class NullSafeAdapter<T> {

    /**
     * Writes {@code t} as a JSON document.
     */
    public abstract void write(JsonWriter jsonWriter,
                               T t) throws IOException;

    /**
     * Reads a JSON document and converts it to an object of type {@code T}.
     */
    public abstract T read(JsonReader jsonReader) throws IOException;

    /**
     * Converts {@code t} to a JSON document.
     */
    public final JsonElement toJson(T t) {
        try {
            JsonBuffer jsonWriter = new JsonBuffer();
            write(jsonWriter, t);
            return jsonWriter.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    public final NullSafeAdapter<T> nullSafe() {
        return new NullSafeAdapter<T>() {

            @Override
            public void write(JsonWriter jsonWriter,
                              T t) throws IOException {
                if (t == null) {
                    jsonWriter.nullValue();
                } else {
                    NullSafeAdapter.this.write(jsonWriter, t);
                }
            }

            @Override
            public T read(JsonReader jsonReader) throws IOException {
                if (jsonReader.peek() == JsonToken.NULL) {
                    // The null token must be consumed, so that the reader moves past it before
                    // returning; peeking alone would leave it in the stream.
                    jsonReader.nextNull();
                    return null;
                }

                return NullSafeAdapter.this.read(jsonReader);
            }
        };
    }
}
