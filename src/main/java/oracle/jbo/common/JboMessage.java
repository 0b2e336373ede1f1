package oracle.jbo.common;

/** A message raised by the framework; the helper reads the product code of its prefix from it. */
public interface JboMessage {
    String getProductCode();
}
