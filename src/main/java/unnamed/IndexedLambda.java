package unnamed;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Writes one entry of a map as key=value; the map itself shows as "(this Map)". */
public final class IndexedLambda extends Lambda implements Function1 {
    public final Map map;

    public IndexedLambda(final int arity, final Map map) {
        super(arity);
        this.map = map;
    }

    @Override
    public Object invoke(final Object element) {
        final Map.Entry entry = (Map.Entry) element;
        return this.text(entry.getKey()) + "=" + this.text(entry.getValue());
    }

    private String text(final Object value) {
        return value == this.map ? "(this Map)" : String.valueOf(value);
    }
}
