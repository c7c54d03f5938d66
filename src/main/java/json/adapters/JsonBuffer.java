package json.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.StringWriter;

/**
 * A {@link JsonWriter} that keeps what is written and gives it back as a {@link JsonElement} tree.
 */
public final class JsonBuffer extends JsonWriter {
    public final StringWriter buffer;

    public JsonBuffer() {
        this(new StringWriter());
    }

    public JsonBuffer(StringWriter buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    /**
     * The document written so far; JsonNull when nothing was written.
     */
    public JsonElement get() {
        return JsonParser.parseString(buffer.toString());
    }
}
