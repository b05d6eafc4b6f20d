/*
 * Holds the protobuf schema for a set of scan node message types and builds their descriptors
 * once, when the class is loaded. The static block parses an embedded serialized file descriptor,
 * links it to the Timestamp schema it depends on, and then fills one descriptor and one field
 * accessor table per message type. The message classes read these package-private fields for
 * reflection-based field access, so the fields must be set before any message is used. Class
 * loading guarantees that the static block has finished before getDescriptor or any field read
 * returns.
 */
package com.garnorio.bdio.proto.domain;

/**
 * Has a private constructor and only static members, so it cannot be instantiated.
 */
public final class BdbaScanNodesV2 {
  private BdbaScanNodesV2() {}
  /**
   * Has an empty body, so registering against this schema adds nothing to the registry.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Casts to the lite registry type so that both overloads share one body, which keeps the full
   * and lite registries in step.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor and accessor table pairs, one pair per message type; all are final and are assigned
   * exactly once in the static block.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_bdio_v1_ProtoDependencyNode_descriptor;
  /**
   * Maps the field names to reflective getters and setters on the message class, for use by the
   * library's generic message code.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bdio_v1_ProtoDependencyNode_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_bdio_v1_ProtoComponentNode_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bdio_v1_ProtoComponentNode_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_bdio_v1_ProtoContainerNode_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bdio_v1_ProtoContainerNode_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_bdio_v1_ProtoContainerLayerNode_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bdio_v1_ProtoContainerLayerNode_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_bdio_v1_ProtoAnnotationNode_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bdio_v1_ProtoAnnotationNode_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_bdio_v1_ProtoBdbaFileNode_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bdio_v1_ProtoBdbaFileNode_fieldAccessorTable;
  /**
   * Entry type for the Signatures map of ProtoBdbaFileNode, holding a Key and a Value field, so it
   * is nested inside that message rather than being top level.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_bdio_v1_ProtoBdbaFileNode_SignaturesEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_bdio_v1_ProtoBdbaFileNode_SignaturesEntry_fieldAccessorTable;

  /**
   * Never returns null to outside callers, because the static block assigns the field during class
   * initialization.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, because it is assigned inside the static block, after the parse, rather than at its
   * declaration.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema bytes kept as Java string literals; their order and contents must match
    // the message classes exactly, or building the descriptor fails or the accessors point at the
    // wrong fields.
    String[] descriptorData = {
      "\n\030bdba_scan_nodes_v2.proto\022\007bdio.v1\032\037go" +
      "ogle/protobuf/timestamp.proto\"\223\002\n\023ProtoD" +
      "ependencyNode\022\024\n\014component_id\030\001 \001(\t\022\030\n\013" +
      "evidence_id\030\002 \001(\tH\000\210\001\001\022\034\n\017container_laye" +
      "r\030\003 \001(\tH\001\210\001\001\022\033\n\016whiteout_layer\030\004 \001(\tH\002\210\001" +
      "\001\022\033\n\016description_id\030\005 \001(\tH\003\210\001\001\022*\n\nmatchTy" +
      "pes\030\006 \003(\0162\026.bdio.v1.BdbaMatchTypeB\016\n\014_ev" +
      "idence_idB\022\n\020_container_layerB\021\n\017_white" +
      "out_layerB\021\n\017_description_id\"w\n\022ProtoCom" +
      "ponentNode\022\n\n\002id\030\001 \001(\t\022\021\n\tnamespace\030\002 \001(" +
      "\t\022\022\n\nidentifier\030\003 \001(\t\022\033\n\016description_id\030" +
      "\004 \001(\tH\000\210\001\001B\021\n\017_description_id\"\335\001\n\022ProtoC" +
      "ontainerNode\022\n\n\002id\030\001 \001(\t\022\r\n\005image\030\002 \001(\t\022" +
      "\024\n\farchitecture\030\003 \001(\t\022\021\n\trepo_tags\030\004 \003(\t" +
      "\022\n\n\002os\030\005 \001(\t\0223\n\ncreated_at\030\006 \001(\0132\032.googl" +
      "e.protobuf.TimestampH\000\210\001\001\022\016\n\006config\030\007 \001(" +
      "\t\022\016\n\006layers\030\010 \003(\t\022\023\n\013image_paths\030\t \003(\tB\r" +
      "\n\013_created_at\"\312\001\n\027ProtoContainerLayerNod" +
      "e\022\n\n\002id\030\001 \001(\t\022\r\n\005layer\030\002 \001(\t\022\014\n\004size\030\003 \001" +
      "(\003\022\024\n\007command\030\004 \001(\tH\000\210\001\001\0223\n\ncreated_at\030\005" +
      " \001(\0132\032.google.protobuf.TimestampH\001\210\001\001\022\024\n\007" +
      "comment\030\006 \001(\tH\002\210\001\001B\n\n\010_commandB\r\n\013_creat" +
      "ed_atB\n\n\010_comment\"2\n\023ProtoAnnotationNode\022" +
      "\n\n\002id\030\001 \001(\t\022\017\n\007comment\030\002 \001(\t\"\227\002\n\021ProtoBd" +
      "baFileNode\022\n\n\002id\030\001 \001(\t\022\013\n\003uri\030\002 \001(\t\022\014\n\004s" +
      "ize\030\003 \001(\003\0228\n\024lastModifiedDateTime\030\004 \001(\0132" +
      "\032.google.protobuf.Timestamp\022\033\n\016fileSyste" +
      "mType\030\005 \001(\tH\000\210\001\001\022>\n\nsignatures\030\006 \003(\0132*.b" +
      "dio.v1.ProtoBdbaFileNode.SignaturesEntry" +
      "\0321\n\017SignaturesEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005valu" +
      "e\030\002 \001(\t:\0028\001B\021\n\017_fileSystemType*\210\002\n\rBdbaM" +
      "atchType\022\r\n\tSignature\020\000\022\013\n\007Hashsum\020\001\022\030\n\024" +
      "DistroPackageManager\020\002\022\026\n\022RubyPackageMan" +
      "ager\020\003\022\030\n\024PythonPackageManager\020\004\022\023\n\017Coco" +
      "podPackage\020\005\022\020\n\014GoModPackage\020\006\022\025\n\021NPMPac" +
      "kageManager\020\007\022\017\n\013JarFilename\020\010\022\014\n\010Manife" +
      "st\020\t\022\007\n\003Pom\020\n\022\022\n\016CodeSimilarity\020\013\022\025\n\021Sc" +
      "annerConfigFile\020\014B+\n\'com.blackducksoftwa" +
      "re.bdio.proto.domainP\001b\006proto3"
    };
    // Every file this schema imports must appear in the dependency array; leaving out the
    // Timestamp descriptor would make the fields typed as Timestamp fail to resolve during the
    // build.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
        });
    // Indexes 0 to 5 follow the order in which the messages are declared in the serialized schema,
    // so reordering those messages requires changing every index below.
    internal_static_bdio_v1_ProtoDependencyNode_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The first six names match the message's fields in order; the four repeated names that follow
    // are the oneofs backing the four optional fields, one for each, and the library needs them to
    // check presence.
    internal_static_bdio_v1_ProtoDependencyNode_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bdio_v1_ProtoDependencyNode_descriptor,
        new String[] { "ComponentId", "EvidenceId", "ContainerLayer", "WhiteoutLayer", "DescriptionId", "MatchTypes", "EvidenceId", "ContainerLayer", "WhiteoutLayer", "DescriptionId", });
    internal_static_bdio_v1_ProtoComponentNode_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Has four field names and then one oneof name, because only the description field is
    // optional.
    internal_static_bdio_v1_ProtoComponentNode_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bdio_v1_ProtoComponentNode_descriptor,
        new String[] { "Id", "Namespace", "Identifier", "DescriptionId", "DescriptionId", });
    internal_static_bdio_v1_ProtoContainerNode_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // The trailing CreatedAt is the oneof name for the optional creation timestamp, and it follows
    // the nine field names.
    internal_static_bdio_v1_ProtoContainerNode_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bdio_v1_ProtoContainerNode_descriptor,
        new String[] { "Id", "Image", "Architecture", "RepoTags", "Os", "CreatedAt", "Config", "Layers", "ImagePaths", "CreatedAt", });
    internal_static_bdio_v1_ProtoContainerLayerNode_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Has six field names followed by three oneof names, for the optional Command, CreatedAt and
    // Comment fields.
    internal_static_bdio_v1_ProtoContainerLayerNode_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bdio_v1_ProtoContainerLayerNode_descriptor,
        new String[] { "Id", "Layer", "Size", "Command", "CreatedAt", "Comment", "Command", "CreatedAt", "Comment", });
    internal_static_bdio_v1_ProtoAnnotationNode_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // Has no oneof names, because neither of its two fields is optional.
    internal_static_bdio_v1_ProtoAnnotationNode_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bdio_v1_ProtoAnnotationNode_descriptor,
        new String[] { "Id", "Comment", });
    internal_static_bdio_v1_ProtoBdbaFileNode_descriptor =
      getDescriptor().getMessageTypes().get(5);
    // Signatures is the map field, and the trailing FileSystemType is the oneof name for the one
    // optional field.
    internal_static_bdio_v1_ProtoBdbaFileNode_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bdio_v1_ProtoBdbaFileNode_descriptor,
        new String[] { "Id", "Uri", "Size", "LastModifiedDateTime", "FileSystemType", "Signatures", "FileSystemType", });
    // Reached through the parent's nested types instead of the file's message types, because the
    // entry type is declared inside ProtoBdbaFileNode.
    internal_static_bdio_v1_ProtoBdbaFileNode_SignaturesEntry_descriptor =
      internal_static_bdio_v1_ProtoBdbaFileNode_descriptor.getNestedTypes().get(0);
    internal_static_bdio_v1_ProtoBdbaFileNode_SignaturesEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_bdio_v1_ProtoBdbaFileNode_SignaturesEntry_descriptor,
        new String[] { "Key", "Value", });
    // Touches the dependency's descriptor once the build has finished, which forces the Timestamp
    // schema class to load and initialize.
    com.google.protobuf.TimestampProto.getDescriptor();
  }
}
