/*
 * Provides a Java handle on a native verifier built from a UserModel, and isAuthentic checks a
 * Signature sample against it. The strictness level and the options for adding extra signatures
 * are stored on the native side, read back through getters, and reported through isModelChanged
 * and getModel. Memory ownership follows the same pointer-and-flag pattern as the other wrappers,
 * with delete being idempotent. The nested StrictnessLevel enum converts between Java constants
 * and the ints sent across JNI.
 */
package com.samsung.recognitionengine;

public class Verifier {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Verifier(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Verifier obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        RecognitionEngineJNI.delete_Verifier(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Verifier(UserModel model) {
    // The model's pointer and object are both passed, and the new verifier owns its native memory.
    this(RecognitionEngineJNI.new_Verifier(UserModel.getCPtr(model), model), true);
  }

  public boolean isAuthentic(Signature sample) {
    return RecognitionEngineJNI.Verifier_isAuthentic(swigCPtr, this, Signature.getCPtr(sample), sample);
  }

  public void setStrictnessLevel(StrictnessLevel level) {
    // Only the enum's int crosses JNI, and a null level throws NullPointerException here.
    RecognitionEngineJNI.Verifier_setStrictnessLevel(swigCPtr, this, level.swigValue());
  }

  public StrictnessLevel getStrictnessLevel() {
    return StrictnessLevel.swigToEnum(RecognitionEngineJNI.Verifier_getStrictnessLevel(swigCPtr, this));
  }

  public void setAddExtraSignatures(boolean addExtraSignatures) {
    RecognitionEngineJNI.Verifier_setAddExtraSignatures(swigCPtr, this, addExtraSignatures);
  }

  public boolean isAddExtraSignatures() {
    return RecognitionEngineJNI.Verifier_isAddExtraSignatures(swigCPtr, this);
  }

  public void setAddExtraSignaturesToFullModel(boolean addToFullModel) {
    RecognitionEngineJNI.Verifier_setAddExtraSignaturesToFullModel(swigCPtr, this, addToFullModel);
  }

  public boolean isAddExtraSignaturesToFullModel() {
    return RecognitionEngineJNI.Verifier_isAddExtraSignaturesToFullModel(swigCPtr, this);
  }

  public boolean isModelChanged() {
    return RecognitionEngineJNI.Verifier_isModelChanged(swigCPtr, this);
  }

  public UserModel getModel() {
    // Unlike vector elements, the returned UserModel wrapper is marked as owner and frees its
    // native object when deleted or finalized.
    return new UserModel(RecognitionEngineJNI.Verifier_getModel(swigCPtr, this), true);
  }

  /**
   * All three constants use the no-argument constructor, so they take the values 0, 1 and 2 in
   * declaration order.
   */
  public enum StrictnessLevel {
    StrictnessLevel_High,
    StrictnessLevel_Medium,
    StrictnessLevel_Low;

    public final int swigValue() {
      return swigValue;
    }

    public static StrictnessLevel swigToEnum(int swigValue) {
      StrictnessLevel[] swigValues = StrictnessLevel.class.getEnumConstants();
      // This is the fast path for dense values starting at 0. For example, 1 indexes straight to
      // StrictnessLevel_Medium.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      // The linear search covers values that do not equal their array index, which can happen when
      // explicit values are used.
      for (StrictnessLevel swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      // Any int with no matching constant, such as 3 or -1, ends here.
      throw new IllegalArgumentException("No enum " + StrictnessLevel.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private StrictnessLevel() {
      // Each implicitly numbered constant takes the current counter value and then increments it.
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private StrictnessLevel(int swigValue) {
      this.swigValue = swigValue;
      // An explicit value resets the counter, so later implicit constants continue from value + 1.
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private StrictnessLevel(StrictnessLevel swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter lives in a nested class because Java does not allow an enum constructor to touch
     * the enum's own non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

}
