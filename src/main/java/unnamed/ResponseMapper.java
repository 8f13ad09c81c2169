package unnamed;

public interface ResponseMapper extends x70 {
}
