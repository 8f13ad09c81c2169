package unnamed;

public interface x70 {
    Object h(Object a, Object b);
}
