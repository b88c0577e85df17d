/*
 * Defines a protocol buffer schema for trail records as four immutable message classes and one
 * enum, each message paired with a mutable Builder, plus the descriptor state that reflection
 * reads. A TrailMsg holds repeated DefinitionsMsg and HitMsg entries and an optional environment
 * reference. Each DefinitionsMsg holds repeated DefintionMsg entries, and each of those ties an
 * int id and a string value to a DefinitionType. Input comes through the static parseFrom methods,
 * which fill a fresh Builder tag by tag and finish with buildParsed. Output goes through writeTo,
 * after getSerializedSize has cached the sizes. Builders track field presence and list ownership
 * in an int bitField0_, and the outer static initializer must have filled the descriptor fields
 * before any getDescriptor call returns a usable value.
 */
package ch.ipi.esv.util.performance.trail.store.proto.generated;

/**
 * The FindBugs suppression is declared once on the outer holder class rather than on each nested
 * message, builder or enum.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings
public final class TrailProtos {
  /**
   * The private constructor makes the class a namespace only: it holds the nested types and static
   * descriptor state and is never instantiated.
   */
  private TrailProtos() {}
  /**
   * The body is empty, so the given registry comes back unchanged. Parse overloads that take an
   * ExtensionRegistryLite then behave as they would with an empty registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  /**
   * Read-only view shared by TrailMsg and TrailMsg.Builder, so code that only reads definitions,
   * hits and environment_ref can accept either a finished message or a builder still in progress.
   * The OrBuilder list variants let a builder expose its child builders without building them
   * first.
   */
  public interface TrailMsgOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // repeated .trail.DefinitionsMsg definitions = 1;
    java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg> 
        getDefinitionsList();
    /**
     * The index must lie between 0 and getDefinitionsCount() - 1. Outside that range, the
     * underlying list or field builder throws.
     */
    ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg getDefinitions(int index);
    int getDefinitionsCount();
    java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder> 
        getDefinitionsOrBuilderList();
    ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder getDefinitionsOrBuilder(
        int index);
    
    // repeated .trail.HitMsg hit = 2;
    java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg> 
        getHitList();
    ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg getHit(int index);
    int getHitCount();
    java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder> 
        getHitOrBuilderList();
    ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder getHitOrBuilder(
        int index);
    
    // optional int32 environment_ref = 3;
    boolean hasEnvironmentRef();
    /**
     * Returns 0 when environment_ref is absent. Callers therefore need hasEnvironmentRef to tell
     * an explicit 0 from a missing value.
     */
    int getEnvironmentRef();
  }
  /**
   * Immutable top-level trail record. Instances come only from its Builder or from the static
   * default instance. Because it has no setters, isInitialized and getSerializedSize can cache
   * their first result and keep returning it.
   */
  public static final class TrailMsg extends
      com.google.protobuf.GeneratedMessage
      implements TrailMsgOrBuilder {
    // Use TrailMsg.newBuilder() to construct.
    private TrailMsg(Builder builder) {
      // Only the Builder's buildPartial calls this constructor. Right after it, buildPartial
      // assigns the typed fields and the presence bits directly.
      super(builder);
    }
    /**
     * Used only to create the default instance. The fields stay unset until the static block below
     * calls initFields on it.
     */
    private TrailMsg(boolean noInit) {}
    
    /**
     * Shared empty message, assigned once in the static block. Builder.mergeFrom compares against
     * it by identity and returns at once without doing any work.
     */
    private static final TrailMsg defaultInstance;
    public static TrailMsg getDefaultInstance() {
      return defaultInstance;
    }
    
    public TrailMsg getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_TrailMsg_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_TrailMsg_fieldAccessorTable;
    }
    
    /**
     * Presence bits of the built message. Only bit 0x1 is used, for environment_ref. The builder
     * keeps that flag under 0x4 instead, and buildPartial moves it to 0x1.
     */
    private int bitField0_;
    // repeated .trail.DefinitionsMsg definitions = 1;
    public static final int DEFINITIONS_FIELD_NUMBER = 1;
    /**
     * Holds the list handed over by buildPartial, or the empty list from initFields in the default
     * instance. The getters below return this object directly. When the builder owned the list,
     * buildPartial wrapped it as unmodifiable first.
     */
    private java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg> definitions_;
    public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg> getDefinitionsList() {
      return definitions_;
    }
    public java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder> 
        getDefinitionsOrBuilderList() {
      return definitions_;
    }
    public int getDefinitionsCount() {
      return definitions_.size();
    }
    public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg getDefinitions(int index) {
      return definitions_.get(index);
    }
    public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder getDefinitionsOrBuilder(
        int index) {
      return definitions_.get(index);
    }
    
    // repeated .trail.HitMsg hit = 2;
    public static final int HIT_FIELD_NUMBER = 2;
    private java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg> hit_;
    public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg> getHitList() {
      return hit_;
    }
    public java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder> 
        getHitOrBuilderList() {
      return hit_;
    }
    public int getHitCount() {
      return hit_.size();
    }
    public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg getHit(int index) {
      return hit_.get(index);
    }
    public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder getHitOrBuilder(
        int index) {
      return hit_.get(index);
    }
    
    // optional int32 environment_ref = 3;
    public static final int ENVIRONMENT_REF_FIELD_NUMBER = 3;
    private int environmentRef_;
    public boolean hasEnvironmentRef() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getEnvironmentRef() {
      return environmentRef_;
    }
    
    /**
     * Sets the defaults for the default instance only. Messages built from a Builder get every
     * field from buildPartial instead.
     */
    private void initFields() {
      definitions_ = java.util.Collections.emptyList();
      hit_ = java.util.Collections.emptyList();
      environmentRef_ = 0;
    }
    /**
     * Three-state cache: -1 means not yet computed, 0 means some required field in the tree is
     * missing, and 1 means complete.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * TrailMsg has no required fields of its own, so completeness depends only on its children. It
     * walks every DefinitionsMsg, then every HitMsg, and stops at the first incomplete one.
     * Example: a trail whose third hit lacks arrival returns false and stores 0, so any later call
     * answers false without walking the lists again.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      for (int i = 0; i < getDefinitionsCount(); i++) {
        if (!getDefinitions(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      for (int i = 0; i < getHitCount(); i++) {
        if (!getHit(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes in field-number order: each definition as length-delimited field 1, each hit as field
     * 2, then environment_ref as a varint in field 3 if present, then the unknown fields kept from
     * parsing. Calling getSerializedSize first fills the size caches down the tree. writeMessage
     * then reads each child's cached size for its length prefix instead of recomputing it.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      for (int i = 0; i < definitions_.size(); i++) {
        output.writeMessage(1, definitions_.get(i));
      }
      for (int i = 0; i < hit_.size(); i++) {
        output.writeMessage(2, hit_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(3, environmentRef_);
      }
      getUnknownFields().writeTo(output);
    }
    
    /**
     * -1 means not yet computed; any other value is the cached byte count from the first call.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Adds up exactly what writeTo emits, in the same order and under the same presence test, so
     * the two methods must change together. computeMessageSize counts the tag, the length prefix
     * and the child's own size. Example: one definitions entry of 20 bytes adds 1 + 1 + 20 = 22,
     * since field 1's tag and a length below 128 each fit in one byte.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      for (int i = 0; i < definitions_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, definitions_.get(i));
      }
      for (int i = 0; i < hit_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, hit_.get(i));
      }
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(3, environmentRef_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Version id for Java serialization. Every message class in this holder declares the same
     * value.
     */
    private static final long serialVersionUID = -1932866841L;
    /**
     * Hands Java serialization over to the replacement object chosen by the base class, instead of
     * serializing these private fields directly.
     */
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * Every parseFrom overload creates a fresh Builder, merges the whole input into it and
     * finishes with buildParsed. A missing required field anywhere in the tree therefore surfaces
     * as InvalidProtocolBufferException, the same checked type used for malformed bytes.
     */
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    /**
     * The registry is consulted only by parseUnknownField, for tags this message does not list
     * itself.
     */
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads the stream to its end, because a plain message has no length prefix. Use
     * parseDelimitedFrom when several messages share one stream.
     */
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads a varint length prefix, then exactly that many bytes, so messages written one after
     * another can be read back one at a time. Returns null when mergeDelimitedFrom reports that
     * the stream ended before a new message began; callers use that to detect the end of a
     * sequence.
     */
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    /**
     * Reads until readTag returns 0 at the end of input, or until an end-group tag stops the loop
     * in Builder.mergeFrom.
     */
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * Entry point for constructing a TrailMsg. The new builder starts in list mode with empty
     * lists and no bits set.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies through mergeFrom, so the new builder adopts the prototype's lists by reference and
     * copies them only on its first write; toBuilder uses the same path.
     */
    public static Builder newBuilder(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * The protobuf runtime calls this when a TrailMsg is edited as a child inside another builder.
     * The parent is then told about changes through onChanged.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of TrailMsg. Each repeated field is in one of two modes. In list mode, a
     * plain list (definitions_ or hit_) is paired with an ownership bit. Once a nested builder is
     * requested, a RepeatedFieldBuilder takes over. Every accessor checks which mode is active
     * before touching storage.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsgOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_TrailMsg_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_TrailMsg_fieldAccessorTable;
      }
      
      // Construct using ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      /**
       * Child-builder constructor. The given parent receives change notifications whenever
       * onChanged fires on this builder.
       */
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          getDefinitionsFieldBuilder();
          getHitFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets to the empty state. In list mode, each list drops back to the shared empty list and
       * its ownership bit is cleared, so the next add allocates a fresh ArrayList. In
       * field-builder mode, the field builder is cleared in place. environment_ref returns to 0,
       * and its presence bit 0x4 is cleared.
       */
      public Builder clear() {
        super.clear();
        if (definitionsBuilder_ == null) {
          definitions_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          definitionsBuilder_.clear();
        }
        if (hitBuilder_ == null) {
          hit_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          hitBuilder_.clear();
        }
        environmentRef_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }
      
      /**
       * Copies by building a partial message and merging it into a new builder, so required fields
       * are not checked. buildPartial hands the lists over copy-on-write, so the clone and this
       * builder share list storage until one of them writes.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg.getDescriptor();
      }
      
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg getDefaultInstanceForType() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg.getDefaultInstance();
      }
      
      /**
       * Throws the unchecked UninitializedMessageException if any nested DefinitionsMsg or HitMsg
       * lacks a required field. buildPartial returns the incomplete message instead.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg build() {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Runs the same completeness check as build but rethrows it as
       * InvalidProtocolBufferException. Parse callers therefore handle one checked type for both
       * bad bytes and missing required fields.
       */
      private ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Builds without checking required fields. For each repeated field in list mode, an owned
       * list (bit set) is wrapped as unmodifiable and its bit cleared. Message and builder then
       * share that one list, and any later write on the builder copies it first. The builder's
       * environment_ref bit 0x4 becomes the message's bit 0x1. Example: builder bits 0x7 (both
       * lists owned, environment_ref set) yield message bits 0x1.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg buildPartial() {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg result = new ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (definitionsBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            definitions_ = java.util.Collections.unmodifiableList(definitions_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.definitions_ = definitions_;
        } else {
          result.definitions_ = definitionsBuilder_.build();
        }
        if (hitBuilder_ == null) {
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            hit_ = java.util.Collections.unmodifiableList(hit_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.hit_ = hit_;
        } else {
          result.hit_ = hitBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000001;
        }
        result.environmentRef_ = environmentRef_;
        result.bitField0_ = to_bitField0_;
        // Marks this builder clean, so its next change notifies a parent builder again.
        onBuilt();
        return result;
      }
      
      /**
       * Uses the typed merge when other is a TrailMsg. Any other message type falls back to the
       * base class's descriptor-driven merge.
       */
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg) {
          return mergeFrom((ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Appends other's definitions and hits after this builder's own, in order. environment_ref
       * changes only when other has it set, so an unset value never wipes out a set one. Unknown
       * fields are merged last. Merging the default instance returns immediately, by identity.
       */
      public Builder mergeFrom(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg other) {
        if (other == ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg.getDefaultInstance()) return this;
        if (definitionsBuilder_ == null) {
          if (!other.definitions_.isEmpty()) {
            // When this builder's list is empty, it adopts other's list by reference instead of
            // copying it. Clearing the ownership bit makes any later add copy first, so other's
            // message is left untouched. A non-empty list is first made owned through
            // ensureDefinitionsIsMutable, then extended with addAll.
            if (definitions_.isEmpty()) {
              definitions_ = other.definitions_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureDefinitionsIsMutable();
              definitions_.addAll(other.definitions_);
            }
            onChanged();
          }
        } else {
          if (!other.definitions_.isEmpty()) {
            // An empty field builder is disposed so that other's list can be adopted by reference,
            // as in list mode. A new field builder is created only when alwaysUseFieldBuilders
            // requires it; otherwise the field stays in list mode.
            if (definitionsBuilder_.isEmpty()) {
              definitionsBuilder_.dispose();
              definitionsBuilder_ = null;
              definitions_ = other.definitions_;
              bitField0_ = (bitField0_ & ~0x00000001);
              definitionsBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getDefinitionsFieldBuilder() : null;
            } else {
              definitionsBuilder_.addAllMessages(other.definitions_);
            }
          }
        }
        if (hitBuilder_ == null) {
          if (!other.hit_.isEmpty()) {
            if (hit_.isEmpty()) {
              hit_ = other.hit_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureHitIsMutable();
              hit_.addAll(other.hit_);
            }
            onChanged();
          }
        } else {
          if (!other.hit_.isEmpty()) {
            if (hitBuilder_.isEmpty()) {
              hitBuilder_.dispose();
              hitBuilder_ = null;
              hit_ = other.hit_;
              bitField0_ = (bitField0_ & ~0x00000002);
              hitBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getHitFieldBuilder() : null;
            } else {
              hitBuilder_.addAllMessages(other.hit_);
            }
          }
        }
        // Example: this builder holds environment_ref 5. If other has none, 5 stays; if other has
        // 7, the result is 7 with bit 0x4 set.
        if (other.hasEnvironmentRef()) {
          setEnvironmentRef(other.getEnvironmentRef());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Not cached, because the builder can still change. It reads children through getDefinitions
       * and getHit, which work in either storage mode.
       */
      public final boolean isInitialized() {
        for (int i = 0; i < getDefinitionsCount(); i++) {
          if (!getDefinitions(i).isInitialized()) {
            
            return false;
          }
        }
        for (int i = 0; i < getHitCount(); i++) {
          if (!getHit(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }
      
      /**
       * Loops over wire tags; each tag is the field number shifted left by three, OR'd with the
       * wire type. Known tags are decoded into fields. Any other tag is kept in unknownFields and
       * written back out unchanged later. The loop ends on tag 0, which readTag returns at end of
       * input, or when parseUnknownField reports an end-group tag. Both exits install the
       * collected unknown fields and call onChanged once.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Starts from the builder's existing unknown fields, so repeated merges add to them rather
        // than replace them.
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // Tag 10 = (1 << 3) | 2, meaning field 1, length-delimited. The child is read into a
            // fresh builder and added through buildPartial, so a child that is missing required
            // fields is still accepted here. Completeness is checked once, by buildParsed on the
            // outer message.
            case 10: {
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder subBuilder = ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addDefinitions(subBuilder.buildPartial());
              break;
            }
            // Tag 18 = (2 << 3) | 2. Each occurrence appends one HitMsg, so hits keep their wire
            // order.
            case 18: {
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder subBuilder = ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addHit(subBuilder.buildPartial());
              break;
            }
            // Tag 24 = (3 << 3) | 0, a varint. A repeated occurrence overwrites the earlier one,
            // so the last value on the wire wins. The presence bit is set directly here, and
            // onChanged runs once when the loop returns.
            case 24: {
              bitField0_ |= 0x00000004;
              environmentRef_ = input.readInt32();
              break;
            }
          }
        }
      }
      
      /**
       * Three bits with different meanings. 0x1 means definitions_ is a private mutable ArrayList,
       * and 0x2 means the same for hit_. 0x4 means environment_ref was set. Only 0x4 is a presence
       * bit.
       */
      private int bitField0_;
      
      // repeated .trail.DefinitionsMsg definitions = 1;
      private java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg> definitions_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write guard. If the current list is not owned (the shared empty list, a list
       * adopted in mergeFrom, or one already handed to a built message), it is copied into a new
       * ArrayList and bit 0x1 is set. Every list-mode write calls this first.
       */
      private void ensureDefinitionsIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          definitions_ = new java.util.ArrayList<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg>(definitions_);
          bitField0_ |= 0x00000001;
         }
      }
      
      /**
       * Null while the field is in list mode. Once set, definitions_ is null and all access goes
       * through this field builder, until mergeFrom disposes an empty one.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder> definitionsBuilder_;
      
      /**
       * Returns an unmodifiable view, not a snapshot. The view follows later writes to the same
       * list object, but not writes to a fresh copy made by ensureDefinitionsIsMutable.
       */
      public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg> getDefinitionsList() {
        if (definitionsBuilder_ == null) {
          return java.util.Collections.unmodifiableList(definitions_);
        } else {
          return definitionsBuilder_.getMessageList();
        }
      }
      public int getDefinitionsCount() {
        if (definitionsBuilder_ == null) {
          return definitions_.size();
        } else {
          return definitionsBuilder_.getCount();
        }
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg getDefinitions(int index) {
        if (definitionsBuilder_ == null) {
          return definitions_.get(index);
        } else {
          return definitionsBuilder_.getMessage(index);
        }
      }
      /**
       * Replaces the element at index, which must already exist. In list mode, null is rejected
       * with NullPointerException before any copy is made, so a rejected call leaves the builder
       * as it was.
       */
      public Builder setDefinitions(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg value) {
        if (definitionsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDefinitionsIsMutable();
          definitions_.set(index, value);
          onChanged();
        } else {
          definitionsBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * Builds the given child builder with build(), which checks completeness. A child whose
       * nested DefintionMsg lacks a required field therefore throws here, not at the outer build.
       */
      public Builder setDefinitions(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder builderForValue) {
        if (definitionsBuilder_ == null) {
          ensureDefinitionsIsMutable();
          definitions_.set(index, builderForValue.build());
          onChanged();
        } else {
          definitionsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends one entry at the end. Equal entries are not merged but kept as separate elements.
       */
      public Builder addDefinitions(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg value) {
        if (definitionsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDefinitionsIsMutable();
          definitions_.add(value);
          onChanged();
        } else {
          definitionsBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Inserts before the element now at index, shifting later ones up. As with List.add(int, E),
       * an index equal to the count appends.
       */
      public Builder addDefinitions(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg value) {
        if (definitionsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDefinitionsIsMutable();
          definitions_.add(index, value);
          onChanged();
        } else {
          definitionsBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addDefinitions(
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder builderForValue) {
        if (definitionsBuilder_ == null) {
          ensureDefinitionsIsMutable();
          definitions_.add(builderForValue.build());
          onChanged();
        } else {
          definitionsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addDefinitions(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder builderForValue) {
        if (definitionsBuilder_ == null) {
          ensureDefinitionsIsMutable();
          definitions_.add(index, builderForValue.build());
          onChanged();
        } else {
          definitionsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Makes the list owned, then lets the base class's addAll append each value in iteration
       * order.
       */
      public Builder addAllDefinitions(
          java.lang.Iterable<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg> values) {
        if (definitionsBuilder_ == null) {
          ensureDefinitionsIsMutable();
          super.addAll(values, definitions_);
          onChanged();
        } else {
          definitionsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * In list mode, the field goes back to the shared empty list with the ownership bit cleared,
       * rather than emptying the list in place. That list may still be referenced by a built
       * message.
       */
      public Builder clearDefinitions() {
        if (definitionsBuilder_ == null) {
          definitions_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          definitionsBuilder_.clear();
        }
        return this;
      }
      /**
       * Copies the list first if it is shared, then removes the element; later elements shift down
       * by one.
       */
      public Builder removeDefinitions(int index) {
        if (definitionsBuilder_ == null) {
          ensureDefinitionsIsMutable();
          definitions_.remove(index);
          onChanged();
        } else {
          definitionsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Forces field-builder mode and returns a live builder for the element at index. Edits
       * through it appear in this builder's next build.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder getDefinitionsBuilder(
          int index) {
        return getDefinitionsFieldBuilder().getBuilder(index);
      }
      /**
       * Does not force field-builder mode: in list mode, it returns the stored message itself.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder getDefinitionsOrBuilder(
          int index) {
        if (definitionsBuilder_ == null) {
          return definitions_.get(index);  } else {
          return definitionsBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder> 
           getDefinitionsOrBuilderList() {
        if (definitionsBuilder_ != null) {
          return definitionsBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(definitions_);
        }
      }
      /**
       * Appends a new element that starts as a copy of the default instance and returns its
       * builder. Calling it switches the field into field-builder mode.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder addDefinitionsBuilder() {
        return getDefinitionsFieldBuilder().addBuilder(
            ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.getDefaultInstance());
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder addDefinitionsBuilder(
          int index) {
        return getDefinitionsFieldBuilder().addBuilder(
            index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.getDefaultInstance());
      }
      public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder> 
           getDefinitionsBuilderList() {
        return getDefinitionsFieldBuilder().getBuilderList();
      }
      /**
       * Moves the list into a RepeatedFieldBuilder on first use. The ownership bit tells it
       * whether it may modify that list in place or must copy it first. getParentForChildren links
       * child edits back to this builder. definitions_ is then set to null, so no code path reads
       * the stale list.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder> 
          getDefinitionsFieldBuilder() {
        if (definitionsBuilder_ == null) {
          definitionsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder>(
                  definitions_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          definitions_ = null;
        }
        return definitionsBuilder_;
      }
      
      // repeated .trail.HitMsg hit = 2;
      private java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg> hit_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write guard for hits, with the same rule as for definitions, using bit 0x2.
       */
      private void ensureHitIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          hit_ = new java.util.ArrayList<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg>(hit_);
          bitField0_ |= 0x00000002;
         }
      }
      
      /**
       * Null while hits are in list mode. Once set, hit_ is null and every hit accessor routes
       * through this field builder.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder> hitBuilder_;
      
      public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg> getHitList() {
        if (hitBuilder_ == null) {
          return java.util.Collections.unmodifiableList(hit_);
        } else {
          return hitBuilder_.getMessageList();
        }
      }
      public int getHitCount() {
        if (hitBuilder_ == null) {
          return hit_.size();
        } else {
          return hitBuilder_.getCount();
        }
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg getHit(int index) {
        if (hitBuilder_ == null) {
          return hit_.get(index);
        } else {
          return hitBuilder_.getMessage(index);
        }
      }
      /**
       * The index must be between 0 and getHitCount() - 1. An out-of-range index throws from
       * List.set, after ensureHitIsMutable may already have swapped in a private copy.
       */
      public Builder setHit(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg value) {
        if (hitBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureHitIsMutable();
          hit_.set(index, value);
          onChanged();
        } else {
          hitBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setHit(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder builderForValue) {
        if (hitBuilder_ == null) {
          ensureHitIsMutable();
          hit_.set(index, builderForValue.build());
          onChanged();
        } else {
          hitBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Hits keep insertion order. writeTo emits them in that order, and parsing restores the same
       * order.
       */
      public Builder addHit(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg value) {
        if (hitBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureHitIsMutable();
          hit_.add(value);
          onChanged();
        } else {
          hitBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addHit(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg value) {
        if (hitBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureHitIsMutable();
          hit_.add(index, value);
          onChanged();
        } else {
          hitBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addHit(
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder builderForValue) {
        if (hitBuilder_ == null) {
          ensureHitIsMutable();
          hit_.add(builderForValue.build());
          onChanged();
        } else {
          hitBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addHit(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder builderForValue) {
        if (hitBuilder_ == null) {
          ensureHitIsMutable();
          hit_.add(index, builderForValue.build());
          onChanged();
        } else {
          hitBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Makes the hit list owned, then appends every element of values in iteration order through
       * the base class's addAll.
       */
      public Builder addAllHit(
          java.lang.Iterable<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg> values) {
        if (hitBuilder_ == null) {
          ensureHitIsMutable();
          super.addAll(values, hit_);
          onChanged();
        } else {
          hitBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * Returns hits to the shared empty list and clears bit 0x2, leaving any list already handed
       * to a built message untouched.
       */
      public Builder clearHit() {
        if (hitBuilder_ == null) {
          hit_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          hitBuilder_.clear();
        }
        return this;
      }
      /**
       * Copies first if the list is shared, then removes the element at index; later hits shift
       * down by one.
       */
      public Builder removeHit(int index) {
        if (hitBuilder_ == null) {
          ensureHitIsMutable();
          hit_.remove(index);
          onChanged();
        } else {
          hitBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Forces field-builder mode for hits and returns a live builder for one element; edits
       * through it show up in later builds.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder getHitBuilder(
          int index) {
        return getHitFieldBuilder().getBuilder(index);
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder getHitOrBuilder(
          int index) {
        if (hitBuilder_ == null) {
          return hit_.get(index);  } else {
          return hitBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder> 
           getHitOrBuilderList() {
        if (hitBuilder_ != null) {
          return hitBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(hit_);
        }
      }
      /**
       * Appends a hit that starts as a copy of the HitMsg default instance, which lacks the
       * required fields. The caller must set milestone_ref, delta and arrival before build
       * succeeds.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder addHitBuilder() {
        return getHitFieldBuilder().addBuilder(
            ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.getDefaultInstance());
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder addHitBuilder(
          int index) {
        return getHitFieldBuilder().addBuilder(
            index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.getDefaultInstance());
      }
      public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder> 
           getHitBuilderList() {
        return getHitFieldBuilder().getBuilderList();
      }
      /**
       * Moves the hit list into a RepeatedFieldBuilder on first use, passing bit 0x2 as the
       * ownership flag. hit_ is then set to null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder> 
          getHitFieldBuilder() {
        if (hitBuilder_ == null) {
          hitBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder>(
                  hit_,
                  ((bitField0_ & 0x00000002) == 0x00000002),
                  getParentForChildren(),
                  isClean());
          hit_ = null;
        }
        return hitBuilder_;
      }
      
      // optional int32 environment_ref = 3;
      private int environmentRef_ ;
      /**
       * The presence bit is 0x4 here, not 0x1 as in TrailMsg, because bits 0x1 and 0x2 track list
       * ownership.
       */
      public boolean hasEnvironmentRef() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getEnvironmentRef() {
        return environmentRef_;
      }
      /**
       * Accepts any int. Setting 0 still marks the field present, so writeTo emits it, and a
       * negative value encodes as a ten-byte varint.
       */
      public Builder setEnvironmentRef(int value) {
        bitField0_ |= 0x00000004;
        environmentRef_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x4 and resets the value to 0, so a later mergeFrom or build treats
       * environment_ref as absent.
       */
      public Builder clearEnvironmentRef() {
        bitField0_ = (bitField0_ & ~0x00000004);
        environmentRef_ = 0;
        onChanged();
        return this;
      }
      
      // @@protoc_insertion_point(builder_scope:trail.TrailMsg)
    }
    
    static {
      // Creates the shared default instance once, when the class loads. initFields gives it empty
      // lists and a zero environment_ref with no presence bits set.
      defaultInstance = new TrailMsg(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:trail.TrailMsg)
  }
  
  /**
   * Read view for a single hit. milestone_ref, delta and arrival must all be set for the message
   * to count as initialized; cpu_time, timestamp and environment_ref are optional.
   */
  public interface HitMsgOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // required int32 milestone_ref = 1;
    boolean hasMilestoneRef();
    int getMilestoneRef();
    
    // required bool delta = 2;
    boolean hasDelta();
    boolean getDelta();
    
    // required int64 arrival = 3;
    boolean hasArrival();
    long getArrival();
    
    // optional int64 cpu_time = 4;
    boolean hasCpuTime();
    long getCpuTime();
    
    // optional int64 timestamp = 5;
    boolean hasTimestamp();
    long getTimestamp();
    
    // optional int32 environment_ref = 6;
    boolean hasEnvironmentRef();
    int getEnvironmentRef();
  }
  /**
   * Immutable record of a single hit, holding scalar fields only. Builder and message use the same
   * bit layout, so buildPartial copies the presence bits one for one.
   */
  public static final class HitMsg extends
      com.google.protobuf.GeneratedMessage
      implements HitMsgOrBuilder {
    // Use HitMsg.newBuilder() to construct.
    private HitMsg(Builder builder) {
      super(builder);
    }
    private HitMsg(boolean noInit) {}
    
    private static final HitMsg defaultInstance;
    public static HitMsg getDefaultInstance() {
      return defaultInstance;
    }
    
    public HitMsg getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_HitMsg_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_HitMsg_fieldAccessorTable;
    }
    
    /**
     * Presence bits: 0x1 milestone_ref, 0x2 delta, 0x4 arrival, 0x8 cpu_time, 0x10 timestamp, 0x20
     * environment_ref.
     */
    private int bitField0_;
    // required int32 milestone_ref = 1;
    public static final int MILESTONE_REF_FIELD_NUMBER = 1;
    private int milestoneRef_;
    public boolean hasMilestoneRef() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Returns 0 when unset. A message from build always has this field set, but one from
     * buildPartial may not.
     */
    public int getMilestoneRef() {
      return milestoneRef_;
    }
    
    // required bool delta = 2;
    public static final int DELTA_FIELD_NUMBER = 2;
    private boolean delta_;
    public boolean hasDelta() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public boolean getDelta() {
      return delta_;
    }
    
    // required int64 arrival = 3;
    public static final int ARRIVAL_FIELD_NUMBER = 3;
    private long arrival_;
    public boolean hasArrival() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public long getArrival() {
      return arrival_;
    }
    
    // optional int64 cpu_time = 4;
    public static final int CPU_TIME_FIELD_NUMBER = 4;
    private long cpuTime_;
    public boolean hasCpuTime() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public long getCpuTime() {
      return cpuTime_;
    }
    
    // optional int64 timestamp = 5;
    public static final int TIMESTAMP_FIELD_NUMBER = 5;
    private long timestamp_;
    public boolean hasTimestamp() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public long getTimestamp() {
      return timestamp_;
    }
    
    // optional int32 environment_ref = 6;
    public static final int ENVIRONMENT_REF_FIELD_NUMBER = 6;
    private int environmentRef_;
    public boolean hasEnvironmentRef() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public int getEnvironmentRef() {
      return environmentRef_;
    }
    
    /**
     * Default values for the default instance only; all six presence bits stay clear.
     */
    private void initFields() {
      milestoneRef_ = 0;
      delta_ = false;
      arrival_ = 0L;
      cpuTime_ = 0L;
      timestamp_ = 0L;
      environmentRef_ = 0;
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Checks the three required fields in field order and caches the answer. Example: a hit with
     * milestone_ref and delta but no arrival returns false and stores 0. cpu_time, timestamp and
     * environment_ref never affect the result.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      if (!hasMilestoneRef()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasDelta()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasArrival()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Emits only fields whose presence bit is set, in field-number order 1 to 6. An unset optional
     * field costs no bytes, but one explicitly set to zero is still written.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, milestoneRef_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBool(2, delta_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeInt64(3, arrival_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt64(4, cpuTime_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt64(5, timestamp_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt32(6, environmentRef_);
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: milestone_ref 3, delta true and arrival 1000, with nothing else set, give (1+1) +
     * (1+1) + (1+2) = 7 bytes. Each tag below field 16 takes one byte, and 1000 needs a two-byte
     * varint.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(1, milestoneRef_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(2, delta_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(3, arrival_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(4, cpuTime_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(5, timestamp_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(6, environmentRef_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Serialization version id, the same value used by the other message classes in this holder.
     */
    private static final long serialVersionUID = -1932866841L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * Parsing a standalone HitMsg succeeds only if milestone_ref, delta and arrival are all on the
     * wire. Otherwise buildParsed throws InvalidProtocolBufferException.
     */
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads one length-prefixed hit. Returns null when the stream ends before the next message
     * starts.
     */
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * Starts with every presence bit clear, so build fails until the three required setters have
     * been called.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Holds the six scalar fields plus their presence bits. With no message-typed fields, no field
     * builders are involved.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsgOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_HitMsg_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_HitMsg_fieldAccessorTable;
      }
      
      // Construct using ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * The branch is empty because there are no message-typed fields to create eagerly.
       */
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Zeroes every field and clears all six presence bits, so each hasX returns false
       * afterwards.
       */
      public Builder clear() {
        super.clear();
        milestoneRef_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        delta_ = false;
        bitField0_ = (bitField0_ & ~0x00000002);
        arrival_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000004);
        cpuTime_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000008);
        timestamp_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000010);
        environmentRef_ = 0;
        bitField0_ = (bitField0_ & ~0x00000020);
        return this;
      }
      
      /**
       * A partial build followed by a merge, so a clone can be taken while required fields are
       * still missing.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.getDescriptor();
      }
      
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg getDefaultInstanceForType() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.getDefaultInstance();
      }
      
      /**
       * Throws UninitializedMessageException if milestone_ref, delta or arrival is unset.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg build() {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Copies values and presence bits one for one. Values of unset fields are copied as well but
       * stay hidden behind the has checks.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg buildPartial() {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg result = new ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.milestoneRef_ = milestoneRef_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.delta_ = delta_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.arrival_ = arrival_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.cpuTime_ = cpuTime_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.timestamp_ = timestamp_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.environmentRef_ = environmentRef_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg) {
          return mergeFrom((ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Overwrites field by field. Each field set in other replaces the value here; fields unset
       * in other leave this builder alone. Example: this has arrival 10 and cpu_time 4, other has
       * arrival 20 only; the result has arrival 20 and cpu_time 4.
       */
      public Builder mergeFrom(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg other) {
        if (other == ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.getDefaultInstance()) return this;
        if (other.hasMilestoneRef()) {
          setMilestoneRef(other.getMilestoneRef());
        }
        if (other.hasDelta()) {
          setDelta(other.getDelta());
        }
        if (other.hasArrival()) {
          setArrival(other.getArrival());
        }
        if (other.hasCpuTime()) {
          setCpuTime(other.getCpuTime());
        }
        if (other.hasTimestamp()) {
          setTimestamp(other.getTimestamp());
        }
        if (other.hasEnvironmentRef()) {
          setEnvironmentRef(other.getEnvironmentRef());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Mirrors the message's required checks but without caching, since setters can still change
       * the answer.
       */
      public final boolean isInitialized() {
        if (!hasMilestoneRef()) {
          
          return false;
        }
        if (!hasDelta()) {
          
          return false;
        }
        if (!hasArrival()) {
          
          return false;
        }
        return true;
      }
      
      /**
       * Decodes tags 8, 16, 24, 32, 40 and 48: fields 1 to 6, each as a varint (wire type 0). A
       * field that appears twice keeps the last value read, and other tags go to unknownFields.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // Tag 8 = (1 << 3) | 0, milestone_ref as int32. Each case sets its presence bit
            // together with the value.
            case 8: {
              bitField0_ |= 0x00000001;
              milestoneRef_ = input.readInt32();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              delta_ = input.readBool();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              arrival_ = input.readInt64();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              cpuTime_ = input.readInt64();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              timestamp_ = input.readInt64();
              break;
            }
            case 48: {
              bitField0_ |= 0x00000020;
              environmentRef_ = input.readInt32();
              break;
            }
          }
        }
      }
      
      /**
       * Same bit layout as HitMsg's own bitField0_, which is what lets buildPartial copy it
       * directly.
       */
      private int bitField0_;
      
      // required int32 milestone_ref = 1;
      private int milestoneRef_ ;
      public boolean hasMilestoneRef() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public int getMilestoneRef() {
        return milestoneRef_;
      }
      /**
       * Marks milestone_ref present even for 0, which is enough to satisfy the required check.
       */
      public Builder setMilestoneRef(int value) {
        bitField0_ |= 0x00000001;
        milestoneRef_ = value;
        onChanged();
        return this;
      }
      public Builder clearMilestoneRef() {
        bitField0_ = (bitField0_ & ~0x00000001);
        milestoneRef_ = 0;
        onChanged();
        return this;
      }
      
      // required bool delta = 2;
      private boolean delta_ ;
      public boolean hasDelta() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public boolean getDelta() {
        return delta_;
      }
      /**
       * Setting false still counts as present. isInitialized looks only at the bit, not at the
       * value.
       */
      public Builder setDelta(boolean value) {
        bitField0_ |= 0x00000002;
        delta_ = value;
        onChanged();
        return this;
      }
      public Builder clearDelta() {
        bitField0_ = (bitField0_ & ~0x00000002);
        delta_ = false;
        onChanged();
        return this;
      }
      
      // required int64 arrival = 3;
      private long arrival_ ;
      public boolean hasArrival() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public long getArrival() {
        return arrival_;
      }
      /**
       * Any long is accepted, and setting it marks the third required field present.
       */
      public Builder setArrival(long value) {
        bitField0_ |= 0x00000004;
        arrival_ = value;
        onChanged();
        return this;
      }
      public Builder clearArrival() {
        bitField0_ = (bitField0_ & ~0x00000004);
        arrival_ = 0L;
        onChanged();
        return this;
      }
      
      // optional int64 cpu_time = 4;
      private long cpuTime_ ;
      public boolean hasCpuTime() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public long getCpuTime() {
        return cpuTime_;
      }
      /**
       * cpu_time is written as plain int64, so a negative value takes ten bytes on the wire.
       */
      public Builder setCpuTime(long value) {
        bitField0_ |= 0x00000008;
        cpuTime_ = value;
        onChanged();
        return this;
      }
      public Builder clearCpuTime() {
        bitField0_ = (bitField0_ & ~0x00000008);
        cpuTime_ = 0L;
        onChanged();
        return this;
      }
      
      // optional int64 timestamp = 5;
      private long timestamp_ ;
      public boolean hasTimestamp() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public long getTimestamp() {
        return timestamp_;
      }
      /**
       * Like cpu_time, timestamp is a plain int64 varint and is optional, so it has no effect on
       * isInitialized.
       */
      public Builder setTimestamp(long value) {
        bitField0_ |= 0x00000010;
        timestamp_ = value;
        onChanged();
        return this;
      }
      public Builder clearTimestamp() {
        bitField0_ = (bitField0_ & ~0x00000010);
        timestamp_ = 0L;
        onChanged();
        return this;
      }
      
      // optional int32 environment_ref = 6;
      private int environmentRef_ ;
      public boolean hasEnvironmentRef() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public int getEnvironmentRef() {
        return environmentRef_;
      }
      /**
       * Uses presence bit 0x20. Unlike TrailMsg, HitMsg has no list-ownership bits, so nothing
       * needs remapping.
       */
      public Builder setEnvironmentRef(int value) {
        bitField0_ |= 0x00000020;
        environmentRef_ = value;
        onChanged();
        return this;
      }
      public Builder clearEnvironmentRef() {
        bitField0_ = (bitField0_ & ~0x00000020);
        environmentRef_ = 0;
        onChanged();
        return this;
      }
      
      // @@protoc_insertion_point(builder_scope:trail.HitMsg)
    }
    
    static {
      // Builds the shared HitMsg default, with every field zero and all presence bits clear.
      defaultInstance = new HitMsg(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:trail.HitMsg)
  }
  
  /**
   * Read view over a single repeated list of DefintionMsg entries.
   */
  public interface DefinitionsMsgOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // repeated .trail.DefintionMsg definition = 1;
    java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg> 
        getDefinitionList();
    ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg getDefinition(int index);
    int getDefinitionCount();
    java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder> 
        getDefinitionOrBuilderList();
    ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder getDefinitionOrBuilder(
        int index);
  }
  /**
   * Wraps one repeated list of DefintionMsg entries. It has no scalar fields, so the message class
   * has no bitField0_; the builder keeps one only for list ownership.
   */
  public static final class DefinitionsMsg extends
      com.google.protobuf.GeneratedMessage
      implements DefinitionsMsgOrBuilder {
    // Use DefinitionsMsg.newBuilder() to construct.
    private DefinitionsMsg(Builder builder) {
      super(builder);
    }
    private DefinitionsMsg(boolean noInit) {}
    
    private static final DefinitionsMsg defaultInstance;
    public static DefinitionsMsg getDefaultInstance() {
      return defaultInstance;
    }
    
    public DefinitionsMsg getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_DefinitionsMsg_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_DefinitionsMsg_fieldAccessorTable;
    }
    
    // repeated .trail.DefintionMsg definition = 1;
    public static final int DEFINITION_FIELD_NUMBER = 1;
    /**
     * Set by buildPartial, or to the empty list by initFields. The getters return this object as
     * is.
     */
    private java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg> definition_;
    public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg> getDefinitionList() {
      return definition_;
    }
    public java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder> 
        getDefinitionOrBuilderList() {
      return definition_;
    }
    public int getDefinitionCount() {
      return definition_.size();
    }
    public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg getDefinition(int index) {
      return definition_.get(index);
    }
    public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder getDefinitionOrBuilder(
        int index) {
      return definition_.get(index);
    }
    
    private void initFields() {
      definition_ = java.util.Collections.emptyList();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Complete only when every contained DefintionMsg has type, id and value set. An empty list
     * counts as complete.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      for (int i = 0; i < getDefinitionCount(); i++) {
        if (!getDefinition(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes each entry as length-delimited field 1, in list order, followed by the kept unknown
     * fields.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      for (int i = 0; i < definition_.size(); i++) {
        output.writeMessage(1, definition_.get(i));
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: two entries of 8 and 130 bytes cost (1+1+8) + (1+2+130) = 143 bytes, because a
     * length of 130 needs a two-byte varint.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      for (int i = 0; i < definition_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, definition_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = -1932866841L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Builder for DefinitionsMsg. It has the same two-mode storage as TrailMsg.Builder, with list
     * ownership tracked in bit 0x1.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsgOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_DefinitionsMsg_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_DefinitionsMsg_fieldAccessorTable;
      }
      
      // Construct using ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
          getDefinitionFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Returns the list to the shared empty list or clears the field builder; ownership bit 0x1
       * is cleared in list mode.
       */
      public Builder clear() {
        super.clear();
        if (definitionBuilder_ == null) {
          definition_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          definitionBuilder_.clear();
        }
        return this;
      }
      
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.getDescriptor();
      }
      
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg getDefaultInstanceForType() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.getDefaultInstance();
      }
      
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg build() {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Hands the list over copy-on-write, as TrailMsg's builder does. There is no presence bit to
       * carry over, so the message gets no bit field.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg buildPartial() {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg result = new ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg(this);
        int from_bitField0_ = bitField0_;
        if (definitionBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            definition_ = java.util.Collections.unmodifiableList(definition_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.definition_ = definition_;
        } else {
          result.definition_ = definitionBuilder_.build();
        }
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg) {
          return mergeFrom((ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Appends other's entries after this builder's own, adopting other's list by reference when
       * this one is empty. Merging the default instance does nothing.
       */
      public Builder mergeFrom(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg other) {
        if (other == ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.getDefaultInstance()) return this;
        if (definitionBuilder_ == null) {
          if (!other.definition_.isEmpty()) {
            if (definition_.isEmpty()) {
              definition_ = other.definition_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureDefinitionIsMutable();
              definition_.addAll(other.definition_);
            }
            onChanged();
          }
        } else {
          if (!other.definition_.isEmpty()) {
            if (definitionBuilder_.isEmpty()) {
              definitionBuilder_.dispose();
              definitionBuilder_ = null;
              definition_ = other.definition_;
              bitField0_ = (bitField0_ & ~0x00000001);
              definitionBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getDefinitionFieldBuilder() : null;
            } else {
              definitionBuilder_.addAllMessages(other.definition_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        for (int i = 0; i < getDefinitionCount(); i++) {
          if (!getDefinition(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }
      
      /**
       * Only tag 10 (field 1, length-delimited) is known. Each occurrence appends one DefintionMsg
       * built partially, and the required checks wait for the final buildParsed.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            case 10: {
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder subBuilder = ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addDefinition(subBuilder.buildPartial());
              break;
            }
          }
        }
      }
      
      private int bitField0_;
      
      // repeated .trail.DefintionMsg definition = 1;
      private java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg> definition_ =
        java.util.Collections.emptyList();
      /**
       * Copy-on-write guard using bit 0x1. If the list is shared or empty, it is copied into a new
       * ArrayList before any write.
       */
      private void ensureDefinitionIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          definition_ = new java.util.ArrayList<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg>(definition_);
          bitField0_ |= 0x00000001;
         }
      }
      
      private com.google.protobuf.RepeatedFieldBuilder<
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder> definitionBuilder_;
      
      public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg> getDefinitionList() {
        if (definitionBuilder_ == null) {
          return java.util.Collections.unmodifiableList(definition_);
        } else {
          return definitionBuilder_.getMessageList();
        }
      }
      public int getDefinitionCount() {
        if (definitionBuilder_ == null) {
          return definition_.size();
        } else {
          return definitionBuilder_.getCount();
        }
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg getDefinition(int index) {
        if (definitionBuilder_ == null) {
          return definition_.get(index);
        } else {
          return definitionBuilder_.getMessage(index);
        }
      }
      /**
       * Replaces an existing entry. In list mode, null is rejected before the list is copied.
       */
      public Builder setDefinition(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg value) {
        if (definitionBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDefinitionIsMutable();
          definition_.set(index, value);
          onChanged();
        } else {
          definitionBuilder_.setMessage(index, value);
        }
        return this;
      }
      public Builder setDefinition(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder builderForValue) {
        if (definitionBuilder_ == null) {
          ensureDefinitionIsMutable();
          definition_.set(index, builderForValue.build());
          onChanged();
        } else {
          definitionBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      public Builder addDefinition(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg value) {
        if (definitionBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDefinitionIsMutable();
          definition_.add(value);
          onChanged();
        } else {
          definitionBuilder_.addMessage(value);
        }
        return this;
      }
      public Builder addDefinition(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg value) {
        if (definitionBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDefinitionIsMutable();
          definition_.add(index, value);
          onChanged();
        } else {
          definitionBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addDefinition(
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder builderForValue) {
        if (definitionBuilder_ == null) {
          ensureDefinitionIsMutable();
          definition_.add(builderForValue.build());
          onChanged();
        } else {
          definitionBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addDefinition(
          int index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder builderForValue) {
        if (definitionBuilder_ == null) {
          ensureDefinitionIsMutable();
          definition_.add(index, builderForValue.build());
          onChanged();
        } else {
          definitionBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Makes the list owned, then appends each value in iteration order.
       */
      public Builder addAllDefinition(
          java.lang.Iterable<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg> values) {
        if (definitionBuilder_ == null) {
          ensureDefinitionIsMutable();
          super.addAll(values, definition_);
          onChanged();
        } else {
          definitionBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * Drops back to the shared empty list rather than clearing in place, so a list already
       * handed to a built message keeps its entries.
       */
      public Builder clearDefinition() {
        if (definitionBuilder_ == null) {
          definition_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          definitionBuilder_.clear();
        }
        return this;
      }
      public Builder removeDefinition(int index) {
        if (definitionBuilder_ == null) {
          ensureDefinitionIsMutable();
          definition_.remove(index);
          onChanged();
        } else {
          definitionBuilder_.remove(index);
        }
        return this;
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder getDefinitionBuilder(
          int index) {
        return getDefinitionFieldBuilder().getBuilder(index);
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder getDefinitionOrBuilder(
          int index) {
        if (definitionBuilder_ == null) {
          return definition_.get(index);  } else {
          return definitionBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder> 
           getDefinitionOrBuilderList() {
        if (definitionBuilder_ != null) {
          return definitionBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(definition_);
        }
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder addDefinitionBuilder() {
        return getDefinitionFieldBuilder().addBuilder(
            ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.getDefaultInstance());
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder addDefinitionBuilder(
          int index) {
        return getDefinitionFieldBuilder().addBuilder(
            index, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.getDefaultInstance());
      }
      public java.util.List<ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder> 
           getDefinitionBuilderList() {
        return getDefinitionFieldBuilder().getBuilderList();
      }
      /**
       * Moves the list into a RepeatedFieldBuilder on first use, passing bit 0x1 as the ownership
       * flag, then sets definition_ to null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder> 
          getDefinitionFieldBuilder() {
        if (definitionBuilder_ == null) {
          definitionBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder, ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder>(
                  definition_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          definition_ = null;
        }
        return definitionBuilder_;
      }
      
      // @@protoc_insertion_point(builder_scope:trail.DefinitionsMsg)
    }
    
    static {
      // Builds the shared empty DefinitionsMsg, used for identity checks in mergeFrom and as the
      // reflection default.
      defaultInstance = new DefinitionsMsg(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:trail.DefinitionsMsg)
  }
  
  /**
   * Read view of one definition entry; type, id and value are all required.
   */
  public interface DefintionMsgOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // required .trail.DefinitionType type = 1;
    boolean hasType();
    ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType getType();
    
    // required int32 id = 2;
    boolean hasId();
    int getId();
    
    // required string value = 3;
    boolean hasValue();
    String getValue();
  }
  /**
   * One definition entry: a DefinitionType, an int id and a string value, all required before
   * build succeeds.
   */
  public static final class DefintionMsg extends
      com.google.protobuf.GeneratedMessage
      implements DefintionMsgOrBuilder {
    // Use DefintionMsg.newBuilder() to construct.
    private DefintionMsg(Builder builder) {
      super(builder);
    }
    private DefintionMsg(boolean noInit) {}
    
    private static final DefintionMsg defaultInstance;
    public static DefintionMsg getDefaultInstance() {
      return defaultInstance;
    }
    
    public DefintionMsg getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_DefintionMsg_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_DefintionMsg_fieldAccessorTable;
    }
    
    private int bitField0_;
    // required .trail.DefinitionType type = 1;
    public static final int TYPE_FIELD_NUMBER = 1;
    /**
     * Defaults to MILESTONE, the constant whose number is 0, so getType on an unset field returns
     * MILESTONE. hasType tells that apart from an explicit MILESTONE.
     */
    private ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType getType() {
      return type_;
    }
    
    // required int32 id = 2;
    public static final int ID_FIELD_NUMBER = 2;
    private int id_;
    public boolean hasId() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public int getId() {
      return id_;
    }
    
    // required string value = 3;
    public static final int VALUE_FIELD_NUMBER = 3;
    /**
     * Holds either a String or a ByteString. Parsing stores raw bytes, and the first getValue or
     * getValueBytes call converts them and caches the other form.
     */
    private java.lang.Object value_;
    public boolean hasValue() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Decodes the bytes as UTF-8 on each access until it can cache the result. The decoded String
     * replaces the bytes only if they are valid UTF-8. Otherwise value_ keeps the original bytes
     * for writeTo, and each call decodes again, with replacement characters where the bytes are
     * invalid.
     */
    public String getValue() {
      java.lang.Object ref = value_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        if (com.google.protobuf.Internal.isValidUtf8(bs)) {
          value_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a String value to UTF-8 once and caches the resulting ByteString, which both writeTo
     * and getSerializedSize use.
     */
    private com.google.protobuf.ByteString getValueBytes() {
      java.lang.Object ref = value_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
        value_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    
    /**
     * Defaults for the default instance: type MILESTONE, id 0, and an empty value, with no
     * presence bits set.
     */
    private void initFields() {
      type_ = ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType.MILESTONE;
      id_ = 0;
      value_ = "";
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Checks type, id and value in field order and caches the answer. Any one of them missing
     * gives false.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      if (!hasType()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasId()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasValue()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * The type is written by its wire number, not its position: OTHER goes out as 99 even though
     * its index is 2.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeEnum(1, type_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeInt32(2, id_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getValueBytes());
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: type ENVIRONMENT, id 5 and value "ab" give (1+1) + (1+1) + (1+1+2) = 8 bytes. The
     * value costs a tag, a one-byte length and its two UTF-8 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeEnumSize(1, type_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(2, id_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getValueBytes());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = -1932866841L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Builder for one definition entry, holding three scalar fields and presence bits 0x1 type,
     * 0x2 id and 0x4 value.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsgOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_DefintionMsg_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.internal_static_trail_DefintionMsg_fieldAccessorTable;
      }
      
      // Construct using ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets type to MILESTONE, id to 0 and value to the empty default, clearing all three
       * presence bits.
       */
      public Builder clear() {
        super.clear();
        type_ = ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType.MILESTONE;
        bitField0_ = (bitField0_ & ~0x00000001);
        id_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        value_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }
      
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.getDescriptor();
      }
      
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg getDefaultInstanceForType() {
        return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.getDefaultInstance();
      }
      
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg build() {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      private ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Copies the value in whichever form it currently holds, String or ByteString; the message
       * converts it lazily when it is read.
       */
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg buildPartial() {
        ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg result = new ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.id_ = id_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.value_ = value_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg) {
          return mergeFrom((ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * other.getValue() decodes to a String, so merging turns a value held as bytes into a String
       * in this builder.
       */
      public Builder mergeFrom(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg other) {
        if (other == ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.getDefaultInstance()) return this;
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasId()) {
          setId(other.getId());
        }
        if (other.hasValue()) {
          setValue(other.getValue());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public final boolean isInitialized() {
        if (!hasType()) {
          
          return false;
        }
        if (!hasId()) {
          
          return false;
        }
        if (!hasValue()) {
          
          return false;
        }
        return true;
      }
      
      /**
       * Decodes tags 8, 16 and 26. Any other tag is kept in unknownFields, and the loop exits on
       * tag 0 or an end-group tag.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // Enum in field 1. valueOf returns null for any number other than 0, 1 and 99. Such a
            // value is kept as unknown varint field 1, and the presence bit stays clear, so the
            // required check fails. Example: raw 5 is stored as an unknown field, hasType stays
            // false, and buildParsed throws.
            case 8: {
              int rawValue = input.readEnum();
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType value = ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                bitField0_ |= 0x00000001;
                type_ = value;
              }
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              id_ = input.readInt32();
              break;
            }
            // Tag 26 = (3 << 3) | 2. The string is stored as raw bytes without UTF-8 validation;
            // decoding waits until the first getValue.
            case 26: {
              bitField0_ |= 0x00000004;
              value_ = input.readBytes();
              break;
            }
          }
        }
      }
      
      private int bitField0_;
      
      // required .trail.DefinitionType type = 1;
      private ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType type_ = ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType.MILESTONE;
      public boolean hasType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType getType() {
        return type_;
      }
      /**
       * Rejects null with NullPointerException before touching the presence bit, so a failed call
       * changes nothing.
       */
      public Builder setType(ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        type_ = value;
        onChanged();
        return this;
      }
      public Builder clearType() {
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionType.MILESTONE;
        onChanged();
        return this;
      }
      
      // required int32 id = 2;
      private int id_ ;
      public boolean hasId() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public int getId() {
        return id_;
      }
      public Builder setId(int value) {
        bitField0_ |= 0x00000002;
        id_ = value;
        onChanged();
        return this;
      }
      public Builder clearId() {
        bitField0_ = (bitField0_ & ~0x00000002);
        id_ = 0;
        onChanged();
        return this;
      }
      
      // required string value = 3;
      private java.lang.Object value_ = "";
      public boolean hasValue() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * Unlike the message's getValue, this caches the decoded String unconditionally. Once read
       * through the builder, invalid UTF-8 bytes are replaced for good.
       */
      public String getValue() {
        java.lang.Object ref = value_;
        if (!(ref instanceof String)) {
          String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          value_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public Builder setValue(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        value_ = value;
        onChanged();
        return this;
      }
      /**
       * Takes the default from the default instance, so a cleared value matches what initFields
       * set.
       */
      public Builder clearValue() {
        bitField0_ = (bitField0_ & ~0x00000004);
        value_ = getDefaultInstance().getValue();
        onChanged();
        return this;
      }
      /**
       * Package-private setter that stores raw bytes as the value without decoding them; getValue
       * decodes them later.
       */
      void setValue(com.google.protobuf.ByteString value) {
        bitField0_ |= 0x00000004;
        value_ = value;
        onChanged();
      }
      
      // @@protoc_insertion_point(builder_scope:trail.DefintionMsg)
    }
    
    static {
      defaultInstance = new DefintionMsg(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:trail.DefintionMsg)
  }
  
  /**
   * Each constant carries an index (its position in the descriptor) and a wire number. The two
   * differ for OTHER, whose index is 2 and whose number is 99.
   */
  public enum DefinitionType
      implements com.google.protobuf.ProtocolMessageEnum {
    MILESTONE(0, 0),
    ENVIRONMENT(1, 1),
    OTHER(2, 99),
    ;
    
    public static final int MILESTONE_VALUE = 0;
    public static final int ENVIRONMENT_VALUE = 1;
    public static final int OTHER_VALUE = 99;
    
    
    public final int getNumber() { return value; }
    
    /**
     * Maps wire numbers, not indexes, to constants. Any other number, including 2, returns null,
     * which the parser treats as an unknown value.
     */
    public static DefinitionType valueOf(int value) {
      switch (value) {
        case 0: return MILESTONE;
        case 1: return ENVIRONMENT;
        case 99: return OTHER;
        default: return null;
      }
    }
    
    public static com.google.protobuf.Internal.EnumLiteMap<DefinitionType>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Number-to-constant lookup handed to the runtime. It delegates to valueOf, so it too returns
     * null for unlisted numbers.
     */
    private static com.google.protobuf.Internal.EnumLiteMap<DefinitionType>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<DefinitionType>() {
            public DefinitionType findValueByNumber(int number) {
              return DefinitionType.valueOf(number);
            }
          };
    
    /**
     * Looks up by index, not by number: OTHER resolves through position 2.
     */
    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Returns the first enum type of the file descriptor. It works only after the outer static
     * initializer has assigned descriptor.
     */
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      return ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.getDescriptor().getEnumTypes().get(0);
    }
    
    /**
     * Ordered by index, so VALUES[desc.getIndex()] in valueOf below returns the matching constant.
     */
    private static final DefinitionType[] VALUES = {
      MILESTONE, ENVIRONMENT, OTHER, 
    };
    
    /**
     * Throws IllegalArgumentException for a descriptor of another enum, before indexing into
     * VALUES.
     */
    public static DefinitionType valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }
    
    private final int index;
    private final int value;
    
    /**
     * Stores both the descriptor position and the wire number; getNumber exposes the number, and
     * getValueDescriptor uses the index.
     */
    private DefinitionType(int index, int value) {
      this.index = index;
      this.value = value;
    }
    
    // @@protoc_insertion_point(enum_scope:trail.DefinitionType)
  }
  
  /**
   * Descriptor and reflection table for each message type. All eight fields stay null until the
   * assigner below runs in the static initializer. The nested classes read them through their
   * getDescriptor and internalGetFieldAccessorTable methods.
   */
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_trail_TrailMsg_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_trail_TrailMsg_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_trail_HitMsg_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_trail_HitMsg_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_trail_DefinitionsMsg_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_trail_DefinitionsMsg_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_trail_DefintionMsg_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_trail_DefintionMsg_fieldAccessorTable;
  
  /**
   * Returns the file-level descriptor assigned by the static initializer.
   * DefinitionType.getDescriptor and the per-message descriptors are all taken from it.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of the whole schema, split across string literals and parsed once at
    // class load. Every Descriptor used for reflection comes from it. It must agree with the field
    // numbers and wire tags used in the classes above.
    java.lang.String[] descriptorData = {
      "\n\014trails.proto\022\005trail\"k\n\010TrailMsg\022*\n\013de" +
      "finitions\030\001 \003(\0132\025.trail.DefinitionsMsg\022\032" +
      "\n\003hit\030\002 \003(\0132\r.trail.HitMsg\022\027\n\017environme" +
      "nt_ref\030\003 \001(\005\"}\n\006HitMsg\022\025\n\rmilestone_ref" +
      "\030\001 \002(\005\022\r\n\005delta\030\002 \002(\010\022\017\n\007arrival\030\003 \002(\003\022\020" +
      "\n\010cpu_time\030\004 \001(\003\022\021\n\ttimestamp\030\005 \001(\003\022\027\n\017e" +
      "nvironment_ref\030\006 \001(\005\"9\n\016DefinitionsMsg\022" +
      "\'\n\ndefinition\030\001 \003(\0132\023.trail.DefintionMsg" +
      "\"N\n\014DefintionMsg\022#\n\004type\030\001 \002(\0162\025.trail.D" +
      "efinitionType\022\n\n\002id\030\002 \002(\005\022\r\n\005value\030\003 \002(\t" +
      "*;\n\016DefinitionType\022\r\n\tMILESTONE\020\000\022\017\n\013EN",
      "VIRONMENT\020\001\022\t\n\005OTHER\020cB<\n-ch.ipi.esv.uti" +
      "l.performance.trail.store.protoB\013TrailPr" +
      "otos"
    };
    // Callback run once the file descriptor is built. It stores the descriptor, then picks message
    // types by position 0 to 3 in the order TrailMsg, HitMsg, DefinitionsMsg, DefintionMsg, so
    // that order has to match the serialized data.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          descriptor = root;
          internal_static_trail_TrailMsg_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The camel-case names choose the accessor methods that reflection calls. For example,
          // "EnvironmentRef" maps to getEnvironmentRef, hasEnvironmentRef and setEnvironmentRef.
          // Renaming a method without updating these names breaks reflective access.
          internal_static_trail_TrailMsg_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_trail_TrailMsg_descriptor,
              new java.lang.String[] { "Definitions", "Hit", "EnvironmentRef", },
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg.class,
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.TrailMsg.Builder.class);
          internal_static_trail_HitMsg_descriptor =
            getDescriptor().getMessageTypes().get(1);
          internal_static_trail_HitMsg_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_trail_HitMsg_descriptor,
              new java.lang.String[] { "MilestoneRef", "Delta", "Arrival", "CpuTime", "Timestamp", "EnvironmentRef", },
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.class,
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.HitMsg.Builder.class);
          internal_static_trail_DefinitionsMsg_descriptor =
            getDescriptor().getMessageTypes().get(2);
          internal_static_trail_DefinitionsMsg_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_trail_DefinitionsMsg_descriptor,
              new java.lang.String[] { "Definition", },
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.class,
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefinitionsMsg.Builder.class);
          internal_static_trail_DefintionMsg_descriptor =
            getDescriptor().getMessageTypes().get(3);
          internal_static_trail_DefintionMsg_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_trail_DefintionMsg_descriptor,
              new java.lang.String[] { "Type", "Id", "Value", },
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.class,
              ch.ipi.esv.util.performance.trail.store.proto.generated.TrailProtos.DefintionMsg.Builder.class);
          // Returning null tells the runtime that no extension registry is needed to finish
          // building the descriptor.
          return null;
        }
      };
    // An empty dependency array is passed, so every type the schema refers to must be defined in
    // descriptorData itself.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
  }
  
  // @@protoc_insertion_point(outer_class_scope)
}
