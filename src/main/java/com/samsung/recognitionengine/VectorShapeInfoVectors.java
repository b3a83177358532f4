/*
 * Wraps a native vector whose elements are ShapeInfoVector objects. The Java object holds only the
 * native address and forwards every operation through RecognitionEngineJNI. The ownership flag
 * decides whether delete frees the native memory, and finalize calls delete as a fallback.
 * Elements returned by get are views that do not own their memory.
 */
package com.samsung.recognitionengine;

public class VectorShapeInfoVectors {
  /**
   * Native address of the vector; it becomes 0 once delete has run, and later calls then pass 0 to
   * the native side.
   */
  private long swigCPtr;
  /**
   * True only when this wrapper must free the native vector. Both public constructors set it.
   */
  protected boolean swigCMemOwn;

  protected VectorShapeInfoVectors(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VectorShapeInfoVectors obj) {
    // A null wrapper maps to 0, which the native side receives as a null pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native free, so a repeated or concurrent delete cannot
        // free the same memory twice.
        swigCMemOwn = false;
        RecognitionEngineJNI.delete_VectorShapeInfoVectors(swigCPtr);
      }
      // The pointer is zeroed even for non-owning wrappers, so a deleted wrapper never reaches the
      // native object again.
      swigCPtr = 0;
    }
  }

  public VectorShapeInfoVectors() {
    this(RecognitionEngineJNI.new_VectorShapeInfoVectors__SWIG_0(), true);
  }

  public VectorShapeInfoVectors(long n) {
    this(RecognitionEngineJNI.new_VectorShapeInfoVectors__SWIG_1(n), true);
  }

  public long size() {
    return RecognitionEngineJNI.VectorShapeInfoVectors_size(swigCPtr, this);
  }

  public long capacity() {
    return RecognitionEngineJNI.VectorShapeInfoVectors_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    RecognitionEngineJNI.VectorShapeInfoVectors_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return RecognitionEngineJNI.VectorShapeInfoVectors_isEmpty(swigCPtr, this);
  }

  public void clear() {
    RecognitionEngineJNI.VectorShapeInfoVectors_clear(swigCPtr, this);
  }

  public void add(ShapeInfoVector x) {
    // The Java object is passed along with its pointer so that x stays reachable for the length of
    // the native call.
    RecognitionEngineJNI.VectorShapeInfoVectors_add(swigCPtr, this, ShapeInfoVector.getCPtr(x), x);
  }

  public ShapeInfoVector get(int i) {
    // The false flag means the returned element never frees its memory, which belongs to this
    // vector, so it must not be used after this vector is deleted or cleared.
    return new ShapeInfoVector(RecognitionEngineJNI.VectorShapeInfoVectors_get(swigCPtr, this, i), false);
  }

  public void set(int i, ShapeInfoVector val) {
    RecognitionEngineJNI.VectorShapeInfoVectors_set(swigCPtr, this, i, ShapeInfoVector.getCPtr(val), val);
  }

}
