/*
 * Holds one record of string fields (id, image, architecture, os, config), a created_at Timestamp
 * and three repeated string lists (repo_tags, layers, image_paths) as a read-only protobuf
 * message, plus a mutable Builder that assembles it. Data enters through the Builder's setters and
 * merges, which buildPartial freezes into a new message, or through PARSER, whose parsePartialFrom
 * runs a private constructor that reads tagged fields from a CodedInputStream. On the way out,
 * writeTo emits the fields that differ from their defaults in field-number order, and
 * getSerializedSize predicts and caches the byte count. The message and the Builder each keep an
 * int bitField0_, but the bits mean different things in each, and buildPartial translates between
 * them. DEFAULT_INSTANCE is the shared empty message that new builders start from.
 */
package com.garnorio.bdio.proto.domain;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code bdio.v1.ProtoContainerNode}
 */
public final class ProtoContainerNode extends
        GeneratedMessageV3 implements
        ProtoContainerNodeOrBuilder {
private static final long serialVersionUID = 0L;
    /**
     * In the message only bit 0x1 is used, and it records that created_at was present. A null
     * check on createdAt_ is not used for this, so presence is whatever this bit says.
     */
    private int bitField0_;
    // Use ProtoContainerNode.newBuilder() to construct.
    private ProtoContainerNode(GeneratedMessageV3.Builder<?> builder) {
        // Only the base class sees the builder here; buildPartial assigns every field of the new
        // object right after this constructor returns.
        super(builder);
    }
    private ProtoContainerNode() {
        // Every string starts as the empty string and every list as the shared immutable EMPTY
        // list, so a message nobody filled in reads as all defaults rather than nulls.
        // DEFAULT_INSTANCE, newInstance and the parsing constructor all start from this state.
        id_ = "";
        image_ = "";
        architecture_ = "";
        repoTags_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        os_ = "";
        config_ = "";
        layers_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        imagePaths_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
        // Returns a fresh message in the all-default state from the no-argument constructor; the
        // parameter is ignored.
        return new ProtoContainerNode();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        // Holds the fields the parser did not recognise, so they survive a parse-then-write round
        // trip and take part in equals and hashCode.
        return this.unknownFields;
    }
    private ProtoContainerNode(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Running the default constructor first means any field absent from the input keeps its
        // empty default instead of staying null.
        this();
        // A null registry is rejected before any bytes are read, even though plain string fields
        // never consult it.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local bits, separate from bitField0_, that record which repeated lists have been swapped
        // from the shared EMPTY list to a private growable one: 0x1 for repo_tags, 0x4 for layers
        // and 0x8 for image_paths. Bit 0x2 is not used here.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input, which ends the loop. Any other tag is
                // field number shifted left by three, OR'd with the wire type.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // All nine known fields are length-delimited (wire type 2), so each tag is
                    // field*8+2; for example, id is field 1, giving 1*8+2 = 10, and image_paths is
                    // field 9, giving 9*8+2 = 74.
                    case 10: {
                        // The read rejects bytes that are not valid UTF-8. If the same singular
                        // string field appears twice, the later value simply overwrites the
                        // earlier one.
                        String s = input.readStringRequireUtf8();

                        id_ = s;
                        break;
                    }
                    case 18: {
                        String s = input.readStringRequireUtf8();

                        image_ = s;
                        break;
                    }
                    case 26: {
                        String s = input.readStringRequireUtf8();

                        architecture_ = s;
                        break;
                    }
                    case 34: {
                        String s = input.readStringRequireUtf8();
                        // The first repo tag seen replaces the shared EMPTY list with a new one
                        // and sets bit 0x1, so that later tags append to that same private list
                        // instead of trying to modify the constant.
                        if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                            repoTags_ = new com.google.protobuf.LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        repoTags_.add(s);
                        break;
                    }
                    case 42: {
                        String s = input.readStringRequireUtf8();

                        os_ = s;
                        break;
                    }
                    case 50: {
                        // If created_at has already been read once (bit 0x1), the new occurrence
                        // is merged into the old value rather than replacing it. For example,
                        // seconds=10 followed by nanos=5 yields seconds=10, nanos=5.
                        Timestamp.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000001) != 0)) {
                            subBuilder = createdAt_.toBuilder();
                        }
                        createdAt_ = input.readMessage(Timestamp.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(createdAt_);
                            createdAt_ = subBuilder.buildPartial();
                        }
                        // Marks created_at as present even if its encoded body was empty, so
                        // hasCreatedAt becomes true for a zero Timestamp.
                        bitField0_ |= 0x00000001;
                        break;
                    }
                    case 58: {
                        String s = input.readStringRequireUtf8();

                        config_ = s;
                        break;
                    }
                    case 66: {
                        String s = input.readStringRequireUtf8();
                        // Same lazy list creation as for repo_tags, using bit 0x4 for layers.
                        if (!((mutable_bitField0_ & 0x00000004) != 0)) {
                            layers_ = new com.google.protobuf.LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        layers_.add(s);
                        break;
                    }
                    case 74: {
                        String s = input.readStringRequireUtf8();
                        // Same lazy list creation again, using bit 0x8 for image_paths.
                        if (!((mutable_bitField0_ & 0x00000008) != 0)) {
                            imagePaths_ = new com.google.protobuf.LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        imagePaths_.add(s);
                        break;
                    }
                    default: {
                        // Unrecognised tags are copied into the unknown-field set. A false return
                        // means an end-group tag was hit, which also stops the loop.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly built message is attached to the exception so callers such as
            // Builder.mergeFrom can still recover what was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (UninitializedMessageException e) {
            // A missing-required-field error is reported as the same protocol exception type,
            // carrying the partial message.
            throw e.asInvalidProtocolBufferException()
                    .setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped so every parse failure reaches the caller as
            // InvalidProtocolBufferException with the unfinished message.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike: each list that was replaced during parsing is
            // frozen into an unmodifiable view. Lists never touched are still the
            // already-immutable EMPTY constant and are skipped.
            if (((mutable_bitField0_ & 0x00000001) != 0)) {
                repoTags_ = repoTags_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000004) != 0)) {
                layers_ = layers_.getUnmodifiableView();
            }
            if (((mutable_bitField0_ & 0x00000008) != 0)) {
                imagePaths_ = imagePaths_.getUnmodifiableView();
            }
            // Unknown fields are frozen here too, so the message is complete even when the parse
            // threw part-way through.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
        // The descriptor comes from the BdbaScanNodesV2 class and serves reflective access to the
        // fields by name.
        return BdbaScanNodesV2.internal_static_bdio_v1_ProtoContainerNode_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
        // Field accessors are bound lazily on first use, pairing this class with its Builder for
        // reflection-based get and set.
        return BdbaScanNodesV2.internal_static_bdio_v1_ProtoContainerNode_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ProtoContainerNode.class, ProtoContainerNode.Builder.class);
    }

    public static final int ID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a UTF-8 ByteString; volatile so that a representation cached by one
     * getter is seen by other threads. Both forms decode to the same text.
     */
    private volatile Object id_;
    /**
     * <code>string id = 1;</code>
     * @return The id.
     */
    @Override
    public String getId() {
        // When the field holds bytes, they are decoded once and the String is cached back into
        // id_, so later calls return without decoding.
        Object ref = id_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            id_ = s;
            return s;
        }
    }
    /**
     * <code>string id = 1;</code>
     * @return The bytes for id.
     */
    @Override
    public ByteString
        getIdBytes() {
        // The inverse of getId: the String is encoded once and the ByteString is cached, so
        // serialisation and repeated byte access reuse the same object.
        Object ref = id_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            id_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int IMAGE_FIELD_NUMBER = 2;
    /**
     * Same String-or-ByteString storage as id_.
     */
    private volatile Object image_;
    /**
     * <code>string image = 2;</code>
     * @return The image.
     */
    @Override
    public String getImage() {
        // Decodes and caches in the same way as getId.
        Object ref = image_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            image_ = s;
            return s;
        }
    }
    /**
     * <code>string image = 2;</code>
     * @return The bytes for image.
     */
    @Override
    public ByteString
        getImageBytes() {
        // Encodes and caches in the same way as getIdBytes.
        Object ref = image_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            image_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int ARCHITECTURE_FIELD_NUMBER = 3;
    /**
     * Same String-or-ByteString storage as id_.
     */
    private volatile Object architecture_;
    /**
     * <pre>
     * Image architecture
     * </pre>
     *
     * <code>string architecture = 3;</code>
     * @return The architecture.
     */
    @Override
    public String getArchitecture() {
        // Decodes and caches in the same way as getId.
        Object ref = architecture_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            architecture_ = s;
            return s;
        }
    }
    /**
     * <pre>
     * Image architecture
     * </pre>
     *
     * <code>string architecture = 3;</code>
     * @return The bytes for architecture.
     */
    @Override
    public ByteString
        getArchitectureBytes() {
        // Encodes and caches in the same way as getIdBytes.
        Object ref = architecture_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            architecture_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int REPO_TAGS_FIELD_NUMBER = 4;
    /**
     * Either the shared EMPTY list or the unmodifiable view fixed at parse or build time, so the
     * message never exposes a list that can be changed.
     */
    private com.google.protobuf.LazyStringList repoTags_;
    /**
     * <pre>
     * repo-tags
     * </pre>
     *
     * <code>repeated string repo_tags = 4;</code>
     * @return A list containing the repoTags.
     */
    @Override
    public com.google.protobuf.ProtocolStringList
        getRepoTagsList() {
        // Returns the stored list itself, with no copy; it cannot be modified through this
        // reference.
        return repoTags_;
    }
    /**
     * <pre>
     * repo-tags
     * </pre>
     *
     * <code>repeated string repo_tags = 4;</code>
     * @return The count of repoTags.
     */
    @Override
    public int getRepoTagsCount() {
        // Zero when no tags were parsed or set.
        return repoTags_.size();
    }
    /**
     * <pre>
     * repo-tags
     * </pre>
     *
     * <code>repeated string repo_tags = 4;</code>
     * @param index The index of the element to return.
     * @return The repoTags at the given index.
     */
    @Override
    public String getRepoTags(int index) {
        // Index must lie in 0..getRepoTagsCount()-1; a list index outside that range throws.
        return repoTags_.get(index);
    }
    /**
     * <pre>
     * repo-tags
     * </pre>
     *
     * <code>repeated string repo_tags = 4;</code>
     * @param index The index of the value to return.
     * @return The bytes of the repoTags at the given index.
     */
    @Override
    public ByteString
        getRepoTagsBytes(int index) {
        // Gives the UTF-8 bytes of one element, converting it if it is held as a String.
        return repoTags_.getByteString(index);
    }

    public static final int OS_FIELD_NUMBER = 5;
    /**
     * Same String-or-ByteString storage as id_.
     */
    private volatile Object os_;
    /**
     * <code>string os = 5;</code>
     * @return The os.
     */
    @Override
    public String getOs() {
        // Decodes and caches in the same way as getId.
        Object ref = os_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            os_ = s;
            return s;
        }
    }
    /**
     * <code>string os = 5;</code>
     * @return The bytes for os.
     */
    @Override
    public ByteString
        getOsBytes() {
        // Encodes and caches in the same way as getIdBytes.
        Object ref = os_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            os_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int CREATED_AT_FIELD_NUMBER = 6;
    /**
     * Null until a value is parsed or built; readers go through getCreatedAt, which substitutes
     * the default Timestamp.
     */
    private Timestamp createdAt_;
    /**
     * <pre>
     * Created at Time
     * </pre>
     *
     * <code>.google.protobuf.Timestamp created_at = 6;</code>
     * @return Whether the createdAt field is set.
     */
    @Override
    public boolean hasCreatedAt() {
        // Presence comes from bit 0x1, which the parser and buildPartial set, and not from a null
        // check on createdAt_.
        return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * Created at Time
     * </pre>
     *
     * <code>.google.protobuf.Timestamp created_at = 6;</code>
     * @return The createdAt.
     */
    @Override
    public Timestamp getCreatedAt() {
        // Never returns null: an absent value reads as the default Timestamp, so hasCreatedAt is
        // the only way to tell unset from zero.
        return createdAt_ == null ? Timestamp.getDefaultInstance() : createdAt_;
    }
    /**
     * <pre>
     * Created at Time
     * </pre>
     *
     * <code>.google.protobuf.Timestamp created_at = 6;</code>
     */
    @Override
    public TimestampOrBuilder getCreatedAtOrBuilder() {
        // Returns the same object as getCreatedAt; the message side has no separate builder view.
        return createdAt_ == null ? Timestamp.getDefaultInstance() : createdAt_;
    }

    public static final int CONFIG_FIELD_NUMBER = 7;
    /**
     * Same String-or-ByteString storage as id_.
     */
    private volatile Object config_;
    /**
     * <code>string config = 7;</code>
     * @return The config.
     */
    @Override
    public String getConfig() {
        // Decodes and caches in the same way as getId.
        Object ref = config_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            config_ = s;
            return s;
        }
    }
    /**
     * <code>string config = 7;</code>
     * @return The bytes for config.
     */
    @Override
    public ByteString
        getConfigBytes() {
        // Encodes and caches in the same way as getIdBytes.
        Object ref = config_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            config_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int LAYERS_FIELD_NUMBER = 8;
    /**
     * Same storage rules as repoTags_, for field 8.
     */
    private com.google.protobuf.LazyStringList layers_;
    /**
     * <code>repeated string layers = 8;</code>
     * @return A list containing the layers.
     */
    @Override
    public com.google.protobuf.ProtocolStringList
        getLayersList() {
        // Returns the stored, unmodifiable list without copying.
        return layers_;
    }
    /**
     * <code>repeated string layers = 8;</code>
     * @return The count of layers.
     */
    @Override
    public int getLayersCount() {
        return layers_.size();
    }
    /**
     * <code>repeated string layers = 8;</code>
     * @param index The index of the element to return.
     * @return The layers at the given index.
     */
    @Override
    public String getLayers(int index) {
        // Index must lie in 0..getLayersCount()-1.
        return layers_.get(index);
    }
    /**
     * <code>repeated string layers = 8;</code>
     * @param index The index of the value to return.
     * @return The bytes of the layers at the given index.
     */
    @Override
    public ByteString
        getLayersBytes(int index) {
        return layers_.getByteString(index);
    }

    public static final int IMAGE_PATHS_FIELD_NUMBER = 9;
    /**
     * Same storage rules as repoTags_, for field 9.
     */
    private com.google.protobuf.LazyStringList imagePaths_;
    /**
     * <code>repeated string image_paths = 9;</code>
     * @return A list containing the imagePaths.
     */
    @Override
    public com.google.protobuf.ProtocolStringList
        getImagePathsList() {
        // Returns the stored, unmodifiable list without copying.
        return imagePaths_;
    }
    /**
     * <code>repeated string image_paths = 9;</code>
     * @return The count of imagePaths.
     */
    @Override
    public int getImagePathsCount() {
        return imagePaths_.size();
    }
    /**
     * <code>repeated string image_paths = 9;</code>
     * @param index The index of the element to return.
     * @return The imagePaths at the given index.
     */
    @Override
    public String getImagePaths(int index) {
        // Index must lie in 0..getImagePathsCount()-1.
        return imagePaths_.get(index);
    }
    /**
     * <code>repeated string image_paths = 9;</code>
     * @param index The index of the value to return.
     * @return The bytes of the imagePaths at the given index.
     */
    @Override
    public ByteString
        getImagePathsBytes(int index) {
        return imagePaths_.getByteString(index);
    }

    /**
     * Caches the result of isInitialized: -1 means not computed yet, 0 means false and 1 means
     * true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // No field is checked before the cache is set to 1, so once computed every later call
        // returns true from the first branch.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
        // Fields are written in field-number order. A singular string is skipped when it is empty,
        // whether it is held as a String or as a ByteString, so the default value costs no bytes.
        if (!isStringEmpty(id_)) {
            GeneratedMessageV3.writeString(output, 1, id_);
        }
        if (!isStringEmpty(image_)) {
            GeneratedMessageV3.writeString(output, 2, image_);
        }
        if (!isStringEmpty(architecture_)) {
            GeneratedMessageV3.writeString(output, 3, architecture_);
        }
        // Every element is written with its own tag 4, including empty strings; getRaw hands over
        // whichever representation is stored, so no conversion is forced.
        for (int i = 0; i < repoTags_.size(); i++) {
            GeneratedMessageV3.writeString(output, 4, repoTags_.getRaw(i));
        }
        if (!isStringEmpty(os_)) {
            GeneratedMessageV3.writeString(output, 5, os_);
        }
        // created_at is written whenever its presence bit is set, even when it holds an all-zero
        // Timestamp, which keeps presence intact through a round trip.
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeMessage(6, getCreatedAt());
        }
        if (!isStringEmpty(config_)) {
            GeneratedMessageV3.writeString(output, 7, config_);
        }
        for (int i = 0; i < layers_.size(); i++) {
            GeneratedMessageV3.writeString(output, 8, layers_.getRaw(i));
        }
        for (int i = 0; i < imagePaths_.size(); i++) {
            GeneratedMessageV3.writeString(output, 9, imagePaths_.getRaw(i));
        }
        // Unrecognised fields from parsing are appended last, so the input's unknown data is
        // written out again.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until computed; after that the stored size is returned. This relies
        // on the message not changing once built.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (!isStringEmpty(id_)) {
            // Uses the same emptiness test as writeTo, so the predicted size matches the bytes
            // actually written.
            size += GeneratedMessageV3.computeStringSize(1, id_);
        }
        if (!isStringEmpty(image_)) {
            size += GeneratedMessageV3.computeStringSize(2, image_);
        }
        if (!isStringEmpty(architecture_)) {
            size += GeneratedMessageV3.computeStringSize(3, architecture_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < repoTags_.size(); i++) {
                // Each element adds its length-prefixed byte size without the tag; for example,
                // "a" counts 1+1 = 2 and "bc" counts 1+2 = 3.
                dataSize += computeStringSizeNoTag(repoTags_.getRaw(i));
            }
            size += dataSize;
            // Adds one tag byte per element, since field number 4 with wire type 2 encodes as the
            // single byte 34. Two tags "a" and "bc" give 5 + 2 = 7 bytes in total.
            size += 1 * getRepoTagsList().size();
        }
        if (!isStringEmpty(os_)) {
            size += GeneratedMessageV3.computeStringSize(5, os_);
        }
        if (((bitField0_ & 0x00000001) != 0)) {
            // The size covers tag, length prefix and the Timestamp body, and is counted only when
            // the presence bit is set, matching writeTo.
            size += CodedOutputStream
                      .computeMessageSize(6, getCreatedAt());
        }
        if (!isStringEmpty(config_)) {
            size += GeneratedMessageV3.computeStringSize(7, config_);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < layers_.size(); i++) {
                dataSize += computeStringSizeNoTag(layers_.getRaw(i));
            }
            size += dataSize;
            // Field 8's tag also fits in one byte, so one byte is added per element.
            size += 1 * getLayersList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < imagePaths_.size(); i++) {
                dataSize += computeStringSizeNoTag(imagePaths_.getRaw(i));
            }
            size += dataSize;
            // Field 9's tag is the single byte 74, so one byte is added per element.
            size += 1 * getImagePathsList().size();
        }
        size += unknownFields.getSerializedSize();
        // The result is cached in memoizedSize before returning, so later calls, including those
        // made during writeTo of an enclosing message, skip the walk.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // A message is always equal to itself, which avoids comparing every field.
        if (obj == this) {
         return true;
        }
        if (!(obj instanceof ProtoContainerNode)) {
            // Anything that is not this type is handed to the base class comparison.
            return super.equals(obj);
        }
        ProtoContainerNode other = (ProtoContainerNode) obj;

        // Strings are compared by their decoded text, so a String-held field equals a
        // ByteString-held field with the same UTF-8 bytes.
        if (!getId()
            .equals(other.getId())) return false;
        if (!getImage()
            .equals(other.getImage())) return false;
        if (!getArchitecture()
            .equals(other.getArchitecture())) return false;
        if (!getRepoTagsList()
            .equals(other.getRepoTagsList())) return false;
        if (!getOs()
            .equals(other.getOs())) return false;
        // Presence must match before the values are compared: an unset created_at is not equal to
        // one explicitly set to zero.
        if (hasCreatedAt() != other.hasCreatedAt()) return false;
        if (hasCreatedAt()) {
            if (!getCreatedAt()
                .equals(other.getCreatedAt())) return false;
        }
        if (!getConfig()
            .equals(other.getConfig())) return false;
        if (!getLayersList()
            .equals(other.getLayersList())) return false;
        if (!getImagePathsList()
            .equals(other.getImagePathsList())) return false;
        // Unknown fields count too, so two messages whose known fields match can still differ.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A value of 0 is treated as not computed yet, so a hash that happens to be 0 is
        // recomputed on every call.
        if (memoizedHashCode != 0) {
         return memoizedHashCode;
        }
        // The hash starts from the descriptor, then mixes in each field number and value with
        // fixed multipliers, so the same value in different fields gives different hashes.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + ID_FIELD_NUMBER;
        // Singular strings are always mixed in, even when empty, keeping the hash consistent with
        // equals, which compares them unconditionally.
        hash = (53 * hash) + getId().hashCode();
        hash = (37 * hash) + IMAGE_FIELD_NUMBER;
        hash = (53 * hash) + getImage().hashCode();
        hash = (37 * hash) + ARCHITECTURE_FIELD_NUMBER;
        hash = (53 * hash) + getArchitecture().hashCode();
        // Repeated fields and created_at add to the hash only when they are non-empty or present,
        // matching how equals treats them.
        if (getRepoTagsCount() > 0) {
            hash = (37 * hash) + REPO_TAGS_FIELD_NUMBER;
            hash = (53 * hash) + getRepoTagsList().hashCode();
        }
        hash = (37 * hash) + OS_FIELD_NUMBER;
        hash = (53 * hash) + getOs().hashCode();
        if (hasCreatedAt()) {
            hash = (37 * hash) + CREATED_AT_FIELD_NUMBER;
            hash = (53 * hash) + getCreatedAt().hashCode();
        }
        hash = (37 * hash) + CONFIG_FIELD_NUMBER;
        hash = (53 * hash) + getConfig().hashCode();
        if (getLayersCount() > 0) {
            hash = (37 * hash) + LAYERS_FIELD_NUMBER;
            hash = (53 * hash) + getLayersList().hashCode();
        }
        if (getImagePathsCount() > 0) {
            hash = (37 * hash) + IMAGE_PATHS_FIELD_NUMBER;
            hash = (53 * hash) + getImagePathsList().hashCode();
        }
        // Unknown fields are mixed in last; the result is cached in memoizedHashCode.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static ProtoContainerNode parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload delegates to PARSER, which parses and then checks
        // initialisation, throwing InvalidProtocolBufferException on malformed input.
        return PARSER.parseFrom(data);
    }
    public static ProtoContainerNode parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // The registry is passed straight through to the parsing constructor, which rejects null.
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ProtoContainerNode parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static ProtoContainerNode parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ProtoContainerNode parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static ProtoContainerNode parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static ProtoContainerNode parseFrom(InputStream input)
            throws IOException {
        // Stream variants go through parseWithIOException so that read failures surface as
        // IOException rather than wrapped protocol errors.
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }
    public static ProtoContainerNode parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static ProtoContainerNode parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix first and then exactly that many bytes, so several messages
        // can be read one after another from the same stream.
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
    }
    public static ProtoContainerNode parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static ProtoContainerNode parseFrom(
            CodedInputStream input)
            throws IOException {
        // Reads from an existing CodedInputStream, as used when this message is embedded in
        // another.
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
    }
    public static ProtoContainerNode parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // Starting from DEFAULT_INSTANCE takes the cheap branch of toBuilder, a new empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ProtoContainerNode prototype) {
        // Copies every non-default field of the prototype into a fresh Builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so it gets a plain new Builder; any other
        // message is merged in, so the Builder starts with its values.
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A Builder with a parent notifies that parent when it changes, for use as a nested field
        // builder inside another message's builder.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code bdio.v1.ProtoContainerNode}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            ProtoContainerNodeOrBuilder {
        /**
         * Returns the same descriptor as the message class.
         */
        public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
            return BdbaScanNodesV2.internal_static_bdio_v1_ProtoContainerNode_descriptor;
        }

        @Override
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
            // Binds reflective accessors to the message and Builder pair, the same as in the
            // message class.
            return BdbaScanNodesV2.internal_static_bdio_v1_ProtoContainerNode_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    ProtoContainerNode.class, ProtoContainerNode.Builder.class);
        }

        // Construct using ProtoContainerNode.newBuilder()
        private Builder() {
            // May create the created_at field builder at once, depending on the base class flag.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the base class flag alwaysUseFieldBuilders is on, the created_at field builder
            // is created eagerly rather than on the first getCreatedAtBuilder call.
            if (ProtoContainerNode.alwaysUseFieldBuilders) {
                getCreatedAtFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // Resets every field to its default and drops all mutable-list and presence bits, so
            // the Builder is as if freshly made.
            super.clear();
            id_ = "";

            image_ = "";

            architecture_ = "";

            repoTags_ = com.google.protobuf.LazyStringArrayList.EMPTY;
            // Clears the repo_tags mutable bit, so the next edit copies from EMPTY instead of
            // writing into the shared constant.
            bitField0_ = (bitField0_ & ~0x00000001);
            os_ = "";

            // If a nested Timestamp builder exists, it is cleared rather than discarded, so any
            // parent link it carries stays valid.
            if (createdAtBuilder_ == null) {
                createdAt_ = null;
            } else {
                createdAtBuilder_.clear();
            }
            // Bit 0x2 is created_at presence in the Builder.
            bitField0_ = (bitField0_ & ~0x00000002);
            config_ = "";

            layers_ = com.google.protobuf.LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000004);
            imagePaths_ = com.google.protobuf.LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000008);
            return this;
        }

        @Override
        public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
            return BdbaScanNodesV2.internal_static_bdio_v1_ProtoContainerNode_descriptor;
        }

        @Override
        public ProtoContainerNode getDefaultInstanceForType() {
            return ProtoContainerNode.getDefaultInstance();
        }

        @Override
        public ProtoContainerNode build() {
            // Builds first, then checks initialisation on the result, throwing if it reports
            // missing required data.
            ProtoContainerNode result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ProtoContainerNode buildPartial() {
            // The new message gets the Builder's current values directly. String fields are shared
            // as-is, which is fine because Strings and ByteStrings cannot change.
            ProtoContainerNode result = new ProtoContainerNode(this);
            // Builder bits are read from from_bitField0_ and translated into to_bitField0_,
            // because the message uses 0x1 for created_at while the Builder uses 0x2.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            result.id_ = id_;
            result.image_ = image_;
            result.architecture_ = architecture_;
            // A list the Builder owns (bit 0x1) is frozen and given to the message. Clearing the
            // bit makes the next Builder edit copy the list first, so the built message never
            // changes afterwards.
            if (((bitField0_ & 0x00000001) != 0)) {
                repoTags_ = repoTags_.getUnmodifiableView();
                bitField0_ = (bitField0_ & ~0x00000001);
            }
            result.repoTags_ = repoTags_;
            result.os_ = os_;
            if (((from_bitField0_ & 0x00000002) != 0)) {
                // created_at comes from the nested builder when one exists, otherwise from the
                // plain field; createdAt_ is null whenever the nested builder is active.
                if (createdAtBuilder_ == null) {
                    result.createdAt_ = createdAt_;
                } else {
                    result.createdAt_ = createdAtBuilder_.build();
                }
                // Presence moves from Builder bit 0x2 to message bit 0x1; without it the message
                // would report hasCreatedAt false and writeTo would skip field 6.
                to_bitField0_ |= 0x00000001;
            }
            result.config_ = config_;
            if (((bitField0_ & 0x00000004) != 0)) {
                // layers follows the same freeze-and-hand-over step, using bit 0x4.
                layers_ = layers_.getUnmodifiableView();
                bitField0_ = (bitField0_ & ~0x00000004);
            }
            result.layers_ = layers_;
            if (((bitField0_ & 0x00000008) != 0)) {
                // image_paths follows the same step, using bit 0x8.
                imagePaths_ = imagePaths_.getUnmodifiableView();
                bitField0_ = (bitField0_ & ~0x00000008);
            }
            result.imagePaths_ = imagePaths_;
            result.bitField0_ = to_bitField0_;
            // Lets the base class record that a message has been built from this Builder's current
            // state.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // The overrides below only narrow the return type to this Builder so calls can be
            // chained; the work is done by the base class.
            return super.clone();
        }
        @Override
        public Builder setField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }
        @Override
        public Builder clearField(
                com.google.protobuf.Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                com.google.protobuf.Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                com.google.protobuf.Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }
        @Override
        public Builder mergeFrom(Message other) {
            // A message of this exact type takes the typed, field-by-field merge; any other
            // message falls back to the base class's reflective merge.
            if (other instanceof ProtoContainerNode) {
                return mergeFrom((ProtoContainerNode)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(ProtoContainerNode other) {
            // Merging the empty default message would change nothing, so it returns at once.
            if (other == ProtoContainerNode.getDefaultInstance()) return this;
            // For proto3 strings, only non-empty values overwrite; an empty string in other cannot
            // clear a value already set here.
            if (!other.getId().isEmpty()) {
                id_ = other.id_;
                onChanged();
            }
            if (!other.getImage().isEmpty()) {
                image_ = other.image_;
                onChanged();
            }
            if (!other.getArchitecture().isEmpty()) {
                architecture_ = other.architecture_;
                onChanged();
            }
            if (!other.repoTags_.isEmpty()) {
                // When this side's list is empty, other's frozen list is simply shared and the
                // mutable bit is cleared, so a later edit copies it instead of changing other's
                // list.
                if (repoTags_.isEmpty()) {
                    repoTags_ = other.repoTags_;
                    bitField0_ = (bitField0_ & ~0x00000001);
                } else {
                    ensureRepoTagsIsMutable();
                    // Otherwise other's tags are appended after the existing ones; duplicates are
                    // kept, so merging ["a"] into ["a"] gives ["a","a"].
                    repoTags_.addAll(other.repoTags_);
                }
                onChanged();
            }
            if (!other.getOs().isEmpty()) {
                os_ = other.os_;
                onChanged();
            }
            if (other.hasCreatedAt()) {
                // created_at is merged field by field through mergeCreatedAt rather than replaced.
                mergeCreatedAt(other.getCreatedAt());
            }
            if (!other.getConfig().isEmpty()) {
                config_ = other.config_;
                onChanged();
            }
            if (!other.layers_.isEmpty()) {
                // Same share-or-append rule as repo_tags, using bit 0x4.
                if (layers_.isEmpty()) {
                    layers_ = other.layers_;
                    bitField0_ = (bitField0_ & ~0x00000004);
                } else {
                    ensureLayersIsMutable();
                    layers_.addAll(other.layers_);
                }
                onChanged();
            }
            if (!other.imagePaths_.isEmpty()) {
                // Same share-or-append rule, using bit 0x8.
                if (imagePaths_.isEmpty()) {
                    imagePaths_ = other.imagePaths_;
                    bitField0_ = (bitField0_ & ~0x00000008);
                } else {
                    ensureImagePathsIsMutable();
                    imagePaths_.addAll(other.imagePaths_);
                }
                onChanged();
            }
            // Unknown fields from other are merged in as well, so none are lost when messages are
            // combined.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // The Builder reports itself complete without checking any field.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            ProtoContainerNode parsedMessage = null;
            try {
                // Parses a whole message from the stream and then merges it into this Builder,
                // instead of parsing straight into the Builder's fields.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On failure, whatever part of the message was read is taken from the exception
                // before it is rethrown.
                parsedMessage = (ProtoContainerNode) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                // Runs before the exception leaves the method, so fields read before a failure are
                // still merged into this Builder.
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Builder bits: 0x1, 0x4 and 0x8 mean the builder owns a private mutable copy of
         * repo_tags, layers and image_paths, and 0x2 means created_at is set.
         */
        private int bitField0_;

        /**
         * Holds a String or a ByteString, like the message field, but is not volatile because a
         * Builder is not meant to be shared across threads.
         */
        private Object id_ = "";
        /**
         * <code>string id = 1;</code>
         * @return The id.
         */
        public String getId() {
            // Decodes bytes once and caches the String, as the message getter does.
            Object ref = id_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                id_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string id = 1;</code>
         * @return The bytes for id.
         */
        public ByteString
            getIdBytes() {
            // Encodes once and caches the ByteString.
            Object ref = id_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                id_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string id = 1;</code>
         * @param value The id to set.
         * @return This builder for chaining.
         */
        public Builder setId(
                String value) {
            // Null is rejected; to reset the field, use clearId.
            if (value == null) {
                throw new NullPointerException();
            }

            id_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string id = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearId() {

            // Takes the value from the default instance, which is the empty string set by the
            // no-argument constructor.
            id_ = getDefaultInstance().getId();
            onChanged();
            return this;
        }
        /**
         * <code>string id = 1;</code>
         * @param value The bytes for id to set.
         * @return This builder for chaining.
         */
        public Builder setIdBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes that are not valid UTF-8 are rejected here, so every stored value decodes
            // cleanly later.
            checkByteStringIsUtf8(value);

            id_ = value;
            onChanged();
            return this;
        }

        /**
         * Same storage and conversion rules as id_.
         */
        private Object image_ = "";
        /**
         * <code>string image = 2;</code>
         * @return The image.
         */
        public String getImage() {
            // Decodes and caches in the same way as getId.
            Object ref = image_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                image_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string image = 2;</code>
         * @return The bytes for image.
         */
        public ByteString
            getImageBytes() {
            Object ref = image_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                image_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string image = 2;</code>
         * @param value The image to set.
         * @return This builder for chaining.
         */
        public Builder setImage(
                String value) {
            // Null is rejected; use clearImage to reset.
            if (value == null) {
                throw new NullPointerException();
            }

            image_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string image = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearImage() {

            image_ = getDefaultInstance().getImage();
            onChanged();
            return this;
        }
        /**
         * <code>string image = 2;</code>
         * @param value The bytes for image to set.
         * @return This builder for chaining.
         */
        public Builder setImageBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is rejected before it is stored.
            checkByteStringIsUtf8(value);

            image_ = value;
            onChanged();
            return this;
        }

        /**
         * Same storage and conversion rules as id_.
         */
        private Object architecture_ = "";
        /**
         * <pre>
         * Image architecture
         * </pre>
         *
         * <code>string architecture = 3;</code>
         * @return The architecture.
         */
        public String getArchitecture() {
            Object ref = architecture_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                architecture_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * Image architecture
         * </pre>
         *
         * <code>string architecture = 3;</code>
         * @return The bytes for architecture.
         */
        public ByteString
            getArchitectureBytes() {
            Object ref = architecture_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                architecture_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * Image architecture
         * </pre>
         *
         * <code>string architecture = 3;</code>
         * @param value The architecture to set.
         * @return This builder for chaining.
         */
        public Builder setArchitecture(
                String value) {
            // Null is rejected; use clearArchitecture to reset.
            if (value == null) {
                throw new NullPointerException();
            }

            architecture_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * Image architecture
         * </pre>
         *
         * <code>string architecture = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearArchitecture() {

            architecture_ = getDefaultInstance().getArchitecture();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * Image architecture
         * </pre>
         *
         * <code>string architecture = 3;</code>
         * @param value The bytes for architecture to set.
         * @return This builder for chaining.
         */
        public Builder setArchitectureBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is rejected before it is stored.
            checkByteStringIsUtf8(value);

            architecture_ = value;
            onChanged();
            return this;
        }

        /**
         * Starts as the shared immutable EMPTY list and is copied on the first write through
         * ensureRepoTagsIsMutable.
         */
        private com.google.protobuf.LazyStringList repoTags_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        /**
         * Copy-on-write: when bit 0x1 is clear the current list may be EMPTY, or a list shared
         * with a message or merge source, so it is copied before the first change and the bit set.
         */
        private void ensureRepoTagsIsMutable() {
            if (!((bitField0_ & 0x00000001) != 0)) {
                repoTags_ = new com.google.protobuf.LazyStringArrayList(repoTags_);
                bitField0_ |= 0x00000001;
             }
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @return A list containing the repoTags.
         */
        public com.google.protobuf.ProtocolStringList
            getRepoTagsList() {
            // Returns a read-only view so callers cannot change the Builder's list without going
            // through the setters.
            return repoTags_.getUnmodifiableView();
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @return The count of repoTags.
         */
        public int getRepoTagsCount() {
            return repoTags_.size();
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @param index The index of the element to return.
         * @return The repoTags at the given index.
         */
        public String getRepoTags(int index) {
            return repoTags_.get(index);
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @param index The index of the value to return.
         * @return The bytes of the repoTags at the given index.
         */
        public ByteString
            getRepoTagsBytes(int index) {
            return repoTags_.getByteString(index);
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @param index The index to set the value at.
         * @param value The repoTags to set.
         * @return This builder for chaining.
         */
        public Builder setRepoTags(
                int index, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureRepoTagsIsMutable();
            // The copy is made before the write; the index must be an existing position, because
            // set does not grow the list.
            repoTags_.set(index, value);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @param value The repoTags to add.
         * @return This builder for chaining.
         */
        public Builder addRepoTags(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureRepoTagsIsMutable();
            // Appends to the end; the list keeps duplicates and insertion order.
            repoTags_.add(value);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @param values The repoTags to add.
         * @return This builder for chaining.
         */
        public Builder addAllRepoTags(
                Iterable<String> values) {
            // All values are appended in iteration order after the list has been made private.
            ensureRepoTagsIsMutable();
            com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, repoTags_);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearRepoTags() {
            // Goes back to the shared EMPTY constant and drops ownership, so nothing that has
            // already been built is changed.
            repoTags_ = com.google.protobuf.LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * repo-tags
         * </pre>
         *
         * <code>repeated string repo_tags = 4;</code>
         * @param value The bytes of the repoTags to add.
         * @return This builder for chaining.
         */
        public Builder addRepoTagsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // The bytes are checked for valid UTF-8 before the list is copied or changed.
            checkByteStringIsUtf8(value);
            ensureRepoTagsIsMutable();
            repoTags_.add(value);
            onChanged();
            return this;
        }

        /**
         * Same storage and conversion rules as id_.
         */
        private Object os_ = "";
        /**
         * <code>string os = 5;</code>
         * @return The os.
         */
        public String getOs() {
            // Decodes and caches in the same way as getId.
            Object ref = os_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                os_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string os = 5;</code>
         * @return The bytes for os.
         */
        public ByteString
            getOsBytes() {
            Object ref = os_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                os_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string os = 5;</code>
         * @param value The os to set.
         * @return This builder for chaining.
         */
        public Builder setOs(
                String value) {
            // Null is rejected; use clearOs to reset.
            if (value == null) {
                throw new NullPointerException();
            }

            os_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string os = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearOs() {

            os_ = getDefaultInstance().getOs();
            onChanged();
            return this;
        }
        /**
         * <code>string os = 5;</code>
         * @param value The bytes for os to set.
         * @return This builder for chaining.
         */
        public Builder setOsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is rejected before it is stored.
            checkByteStringIsUtf8(value);

            os_ = value;
            onChanged();
            return this;
        }

        /**
         * Only one of createdAt_ and createdAtBuilder_ is in use at a time: the plain field until
         * getCreatedAtFieldBuilder creates the nested builder, after which createdAt_ stays null.
         */
        private Timestamp createdAt_;
        private SingleFieldBuilderV3<
                Timestamp, Timestamp.Builder, TimestampOrBuilder> createdAtBuilder_;
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         * @return Whether the createdAt field is set.
         */
        public boolean hasCreatedAt() {
            // Presence in the Builder is bit 0x2, which buildPartial turns into the message's bit
            // 0x1.
            return ((bitField0_ & 0x00000002) != 0);
        }
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         * @return The createdAt.
         */
        public Timestamp getCreatedAt() {
            // Reads from whichever holder is active and never returns null.
            if (createdAtBuilder_ == null) {
                return createdAt_ == null ? Timestamp.getDefaultInstance() : createdAt_;
            } else {
                return createdAtBuilder_.getMessage();
            }
        }
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         */
        public Builder setCreatedAt(Timestamp value) {
            // Both paths set bit 0x2; only the plain-field path checks for null itself, while the
            // nested builder receives the value directly.
            if (createdAtBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                createdAt_ = value;
                onChanged();
            } else {
                createdAtBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000002;
            return this;
        }
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         */
        public Builder setCreatedAt(
                Timestamp.Builder builderForValue) {
            if (createdAtBuilder_ == null) {
                // The given builder is built at this point, so later changes to it do not reach
                // this field.
                createdAt_ = builderForValue.build();
                onChanged();
            } else {
                createdAtBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000002;
            return this;
        }
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         */
        public Builder mergeCreatedAt(Timestamp value) {
            if (createdAtBuilder_ == null) {
                // Merges only when a real, non-default value is already stored; otherwise the
                // incoming value is taken as it is. For example, stored seconds=10 merged with
                // nanos=5 gives seconds=10, nanos=5.
                if (((bitField0_ & 0x00000002) != 0) &&
                        createdAt_ != null &&
                        createdAt_ != Timestamp.getDefaultInstance()) {
                    createdAt_ = Timestamp.newBuilder(createdAt_).mergeFrom(value).buildPartial();
                } else {
                    createdAt_ = value;
                }
                onChanged();
            } else {
                createdAtBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000002;
            return this;
        }
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         */
        public Builder clearCreatedAt() {
            // Drops the value from whichever holder is active and clears bit 0x2, so hasCreatedAt
            // becomes false.
            if (createdAtBuilder_ == null) {
                createdAt_ = null;
                onChanged();
            } else {
                createdAtBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000002);
            return this;
        }
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         */
        public Timestamp.Builder getCreatedAtBuilder() {
            // Asking for the nested builder marks the field present straight away, even if the
            // returned builder is never changed.
            bitField0_ |= 0x00000002;
            onChanged();
            return getCreatedAtFieldBuilder().getBuilder();
        }
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         */
        public TimestampOrBuilder getCreatedAtOrBuilder() {
            // Gives a live view of the nested builder when it exists, so reads see edits that have
            // not been built yet.
            if (createdAtBuilder_ != null) {
                return createdAtBuilder_.getMessageOrBuilder();
            } else {
                return createdAt_ == null ?
                        Timestamp.getDefaultInstance() : createdAt_;
            }
        }
        /**
         * <pre>
         * Created at Time
         * </pre>
         *
         * <code>.google.protobuf.Timestamp created_at = 6;</code>
         */
        private SingleFieldBuilderV3<
                Timestamp, Timestamp.Builder, TimestampOrBuilder>
                getCreatedAtFieldBuilder() {
            // Created on first use, seeded with the current value and linked to this Builder's
            // parent; createdAt_ is then nulled so the nested builder holds the only copy.
            if (createdAtBuilder_ == null) {
                createdAtBuilder_ = new SingleFieldBuilderV3<>(
                        getCreatedAt(),
                        getParentForChildren(),
                        isClean());
                createdAt_ = null;
            }
            return createdAtBuilder_;
        }

        /**
         * Same storage and conversion rules as id_.
         */
        private Object config_ = "";
        /**
         * <code>string config = 7;</code>
         * @return The config.
         */
        public String getConfig() {
            // Decodes and caches in the same way as getId.
            Object ref = config_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                config_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string config = 7;</code>
         * @return The bytes for config.
         */
        public ByteString
            getConfigBytes() {
            Object ref = config_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                        (String) ref);
                config_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string config = 7;</code>
         * @param value The config to set.
         * @return This builder for chaining.
         */
        public Builder setConfig(
                String value) {
            // Null is rejected; use clearConfig to reset.
            if (value == null) {
                throw new NullPointerException();
            }

            config_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string config = 7;</code>
         * @return This builder for chaining.
         */
        public Builder clearConfig() {

            config_ = getDefaultInstance().getConfig();
            onChanged();
            return this;
        }
        /**
         * <code>string config = 7;</code>
         * @param value The bytes for config to set.
         * @return This builder for chaining.
         */
        public Builder setConfigBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is rejected before it is stored.
            checkByteStringIsUtf8(value);

            config_ = value;
            onChanged();
            return this;
        }

        /**
         * Same copy-on-write list as repoTags_, owned when bit 0x4 is set.
         */
        private com.google.protobuf.LazyStringList layers_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        private void ensureLayersIsMutable() {
            // Copies layers before the first change, since it may be EMPTY or shared with a built
            // message.
            if (!((bitField0_ & 0x00000004) != 0)) {
                layers_ = new com.google.protobuf.LazyStringArrayList(layers_);
                bitField0_ |= 0x00000004;
             }
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @return A list containing the layers.
         */
        public com.google.protobuf.ProtocolStringList
            getLayersList() {
            // Returns a read-only view of the Builder's layers.
            return layers_.getUnmodifiableView();
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @return The count of layers.
         */
        public int getLayersCount() {
            return layers_.size();
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @param index The index of the element to return.
         * @return The layers at the given index.
         */
        public String getLayers(int index) {
            return layers_.get(index);
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @param index The index of the value to return.
         * @return The bytes of the layers at the given index.
         */
        public ByteString
            getLayersBytes(int index) {
            return layers_.getByteString(index);
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @param index The index to set the value at.
         * @param value The layers to set.
         * @return This builder for chaining.
         */
        public Builder setLayers(
                int index, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureLayersIsMutable();
            // The copy is made first; the index must already exist.
            layers_.set(index, value);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @param value The layers to add.
         * @return This builder for chaining.
         */
        public Builder addLayers(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureLayersIsMutable();
            layers_.add(value);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @param values The layers to add.
         * @return This builder for chaining.
         */
        public Builder addAllLayers(
                Iterable<String> values) {
            // Appends all values in order after the list has been made private.
            ensureLayersIsMutable();
            com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, layers_);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @return This builder for chaining.
         */
        public Builder clearLayers() {
            // Returns to the EMPTY constant and drops bit 0x4.
            layers_ = com.google.protobuf.LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string layers = 8;</code>
         * @param value The bytes of the layers to add.
         * @return This builder for chaining.
         */
        public Builder addLayersBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 is checked before the list changes.
            checkByteStringIsUtf8(value);
            ensureLayersIsMutable();
            layers_.add(value);
            onChanged();
            return this;
        }

        /**
         * Same copy-on-write list as repoTags_, owned when bit 0x8 is set.
         */
        private com.google.protobuf.LazyStringList imagePaths_ = com.google.protobuf.LazyStringArrayList.EMPTY;
        private void ensureImagePathsIsMutable() {
            // Copies image_paths before the first change, for the same sharing reasons as the
            // other lists.
            if (!((bitField0_ & 0x00000008) != 0)) {
                imagePaths_ = new com.google.protobuf.LazyStringArrayList(imagePaths_);
                bitField0_ |= 0x00000008;
             }
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @return A list containing the imagePaths.
         */
        public com.google.protobuf.ProtocolStringList
            getImagePathsList() {
            // Returns a read-only view of the Builder's image paths.
            return imagePaths_.getUnmodifiableView();
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @return The count of imagePaths.
         */
        public int getImagePathsCount() {
            return imagePaths_.size();
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @param index The index of the element to return.
         * @return The imagePaths at the given index.
         */
        public String getImagePaths(int index) {
            return imagePaths_.get(index);
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @param index The index of the value to return.
         * @return The bytes of the imagePaths at the given index.
         */
        public ByteString
            getImagePathsBytes(int index) {
            return imagePaths_.getByteString(index);
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @param index The index to set the value at.
         * @param value The imagePaths to set.
         * @return This builder for chaining.
         */
        public Builder setImagePaths(
                int index, String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureImagePathsIsMutable();
            // The copy is made first; the index must already exist.
            imagePaths_.set(index, value);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @param value The imagePaths to add.
         * @return This builder for chaining.
         */
        public Builder addImagePaths(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureImagePathsIsMutable();
            imagePaths_.add(value);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @param values The imagePaths to add.
         * @return This builder for chaining.
         */
        public Builder addAllImagePaths(
                Iterable<String> values) {
            // Appends all values in order after the list has been made private.
            ensureImagePathsIsMutable();
            com.google.protobuf.AbstractMessageLite.Builder.addAll(
                    values, imagePaths_);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @return This builder for chaining.
         */
        public Builder clearImagePaths() {
            // Returns to the EMPTY constant and drops bit 0x8.
            imagePaths_ = com.google.protobuf.LazyStringArrayList.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000008);
            onChanged();
            return this;
        }
        /**
         * <code>repeated string image_paths = 9;</code>
         * @param value The bytes of the imagePaths to add.
         * @return This builder for chaining.
         */
        public Builder addImagePathsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // UTF-8 is checked before the list changes.
            checkByteStringIsUtf8(value);
            ensureImagePathsIsMutable();
            imagePaths_.add(value);
            onChanged();
            return this;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Replaces the whole unknown-field set; marked final so subclasses cannot bypass the
            // base behaviour.
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Adds to the existing unknown fields instead of replacing them; mergeFrom uses this
            // for the other message's unknown data.
            return super.mergeUnknownFields(unknownFields);
        }
    }

    /**
     * The single all-default message, shared by every caller; it is the starting point for
     * newBuilder and the marker that mergeFrom checks by identity.
     */
    private static final ProtoContainerNode DEFAULT_INSTANCE;
    static {
        // Built once when the class loads, using the no-argument constructor, so all its fields
        // are empty.
        DEFAULT_INSTANCE = new ProtoContainerNode();
    }

    public static ProtoContainerNode getDefaultInstance() {
        // Returns the shared empty instance rather than creating a new one each time.
        return DEFAULT_INSTANCE;
    }

    /**
     * The one parser for this type; the parseFrom overloads above all use it.
     */
    private static final Parser<ProtoContainerNode>
            PARSER = new AbstractParser<ProtoContainerNode>() {
        @Override
        public ProtoContainerNode parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each call runs the parsing constructor on a new object, so parsed messages never
            // share state with one another.
            return new ProtoContainerNode(input, extensionRegistry);
        }
    };

    public static Parser<ProtoContainerNode> parser() {
        // Exposes the shared parser so other code can parse this type without a message instance.
        return PARSER;
    }

    @Override
    public Parser<ProtoContainerNode> getParserForType() {
        // Returns the same shared parser, reached through a message instance.
        return PARSER;
    }

    @Override
    public ProtoContainerNode getDefaultInstanceForType() {
        // Returns the shared empty instance, as getDefaultInstance does.
        return DEFAULT_INSTANCE;
    }

}
