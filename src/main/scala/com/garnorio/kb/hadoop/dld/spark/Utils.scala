package com.garnorio.kb.hadoop.dld.spark

import java.io.{PrintWriter, StringWriter}
import java.util.UUID.randomUUID

import org.apache.commons.io.IOUtils
import org.apache.log4j.{Level, LogManager}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructField, StructType}

import java.io.File
import java.net.URI

import scala.collection.mutable.ArrayStack
import scala.collection.mutable.HashMap
import scala.util.control.{ Breaks => brk }

object Utils {

  val log = LogManager.getRootLogger
  log.setLevel(Level.INFO)

  val mybreaks = new brk

  val dampenFactor = 1 * 1000
  var numCalls = 0L

  def readFromHdfs(path: Path, conf: Configuration): Option[String] = {
    val fileSystem = FileSystem.get(path.toUri, conf)
    // A directory is rejected before any stream is opened.
    if (fileSystem.isDirectory(path)) {
      log.warn(s"'$path' is a directory.")
      return None
    }
    val stream = fileSystem.open(path)
    val writer = new StringWriter
    try IOUtils.copy(stream, writer, "UTF-8") finally stream.close()
    return Some(writer.toString())
  }

  def readLocalFile(pathRel: String): String = {
    val pathRoot = System.getProperty("user.home")
    val pathStr = pathRoot + "/" + pathRel
    // stripLineEnd removes one trailing newline, so a file containing "secret\n" yields "secret".
    val source = scala.io.Source.fromFile(pathStr)
    val pwdStr = try source.mkString.stripLineEnd finally source.close()

    return pwdStr
  }

  def handlePwdException(label: String, e: Exception): Unit = {
    val sw = new StringWriter
    e.printStackTrace(new PrintWriter(sw))
    log.warn(s"Could not read password from $label: Exception message: ${e.getMessage}\nException stack trace: ${sw}")

    return
  }

  /**
   * getDbPassword - read the password from the staging HDFS path, else from
   * the production HDFS path, else from a file relative to the user's home.
   */
  def getDbPassword(stagingPath: String, prodPath: String, localPath: String): Option[String] = {
    var kbSpiderPassword: Option[String] = None 
    var sw = new StringWriter
    try {
      val path = new Path(new URI(stagingPath))
      kbSpiderPassword = readFromHdfs(path, new Configuration())
    } catch {
      case ex: Exception => handlePwdException("Unable to get kb_spider password from intstg in HDFS", ex)
    }
    // A directory at the staging path also returns None, so it falls through to the production
    // path.
    if (kbSpiderPassword == None) {
      try {
        val path = new Path(new URI(prodPath))
        kbSpiderPassword = readFromHdfs(path, new Configuration())
      } catch {
        case ex: Exception => handlePwdException("Unable to get kb_spider password from intprd in HDFS", ex)
      }
      if (kbSpiderPassword == None) {
        // Errors reading the local file are not caught and propagate to the caller, so the result
        // is either Some or an exception.
        kbSpiderPassword = Some(readLocalFile(localPath))
      }
    }

    return kbSpiderPassword
  }

  /**
   * FingerprinterSourceFileExtensions - the source file extensions handled by the fingerprinter
   */
  val FingerprinterSourceFileExtensions: Set[String] = Set("actionscript", "ada", "adb", "ads", "aidl", "as", "asm", "asp", "aspx", "awk", "bas", "bat",
    "bms", "c", "c++", "cbl", "cc", "cfc", "cfm", "cgi", "cls", "cpp", "cpy", "cs", "cxx", "el", "erl", "f", "f77", "f90", "for", "fpp", "frm",
    "fs", "g77", "g90", "go", "groovy", "h", "hh", "hpp", "hrl", "hxx", "idl", "inc", "java", "js", "jsp", "jws", "l", "lisp", "lsp", "lua", "m",
    "m4", "mm", "pas", "php", "php3", "php4", "pl", "pm", "py", "R", "rb", "rc", "rexx", "s", "scala", "scm", "sh", "sqb", "sql", "swift", "tcl",
    "tk", "v", "vb", "vbs", "vhd", "vhdl", "y")

  val FingerprinterSourceFileExtnMap = new HashMap[String, Boolean]()
  // Lookups are case-sensitive, so "R" matches but "r" does not.
  for (extn <- FingerprinterSourceFileExtensions) FingerprinterSourceFileExtnMap.put(extn, true)

  /**
   * getNumFwdSlashes: 
   *   Return the count of forward slashes in the given str.
   */
  def getNumFwdSlashes(str: String): Int = {
    str.count(_ == '/')
  } 

  /**
   * convertFileUriToIscanComponents - given the file URI from a struct
   * return a three-tuple consisting of the archive_ctx, the path,
   * and the number of nested URI fragments (maxStackHeight).
   */
  def convertFileUriToIscanComponents(fileUri: String): (String, String, Int) = {

    try {
      var stack = new ArrayStack[String]
      var iterUri = new URI(fileUri)
      var iterSchemeSpecificPart: String = null
      var iterFragment: String = null
      var iterSchemeSpecificPartNextToLast: String = null
      var iterFragmentNextToLast: String = null
      var archiveCtx: String = null
      var path: String = null
      var maxStackHeight = 0
  
      val strbld = new StringBuilder("")
      log.debug(s"Processing file_uri: $fileUri")
  
      //  Unwrap the nested URIs, pushing each fragment onto the stack
      mybreaks.breakable {
        while (true) {
          iterSchemeSpecificPart = iterUri.getSchemeSpecificPart
          iterFragment = iterUri.getFragment
          log.debug(s"iterScheme: $iterSchemeSpecificPart")
          log.debug(s"iterFragment: $iterFragment")
  
          if (iterFragment != null) {
            stack.push(iterFragment)
            iterSchemeSpecificPartNextToLast = new String(iterSchemeSpecificPart)
            iterFragmentNextToLast = new String(iterFragment)
            iterUri = new URI(iterSchemeSpecificPart)
          } else {
            mybreaks.break
          }
        }
      }
      // Each pass pushes the current URI's fragment and reparses its scheme-specific part, so the
      // outermost fragment is pushed first and popped last. If the fragments found are "c/d.c" and
      // then "b.jar", the result is ("b.jar!/", "/c/", 2). With no fragment the stack stays empty,
      // so archiveCtx and path stay null and the height is 0.
      maxStackHeight = stack.size
      //  All but the last popped fragment form the archive context;
      //  the parent of the last one becomes the path.
      mybreaks.breakable {
        while (!stack.isEmpty) {
          val item = stack.pop
          if (stack.isEmpty) {
            // Only the last popped fragment supplies the path, which is its parent directory
            // wrapped in slashes.
            val file = new File(item)
            path = file.getParent()
            val pathStrBldr = new StringBuilder()
            archiveCtx = strbld.toString()
            // A bare file name such as "d.c" has no parent, so the path becomes "/".
            if (path == null) {
              path = pathStrBldr.append("/").toString()
            } else {
              // Drops a leading "./", so "./src/x.c" gives "/src/" rather than "/./src/".
              if ((path.length >= 2) && (path.substring(0, 2).equals("./"))) path = path.substring(2, path.length)
              path = pathStrBldr.append("/").append(path).append("/").toString()
            }
          } else {
            strbld.append(item).append("!/")
          }
        }
      }

      return (archiveCtx, path, maxStackHeight)
    } catch {
      // Any failure, including a malformed URI, is rethrown as a RuntimeException with the
      // original as its cause.
      case e: Exception => throw new RuntimeException("convertFileUriToIscanComponents error", e) 
    }
  }

  /**
   * convertFileUriToIscanComponentsWrapper - return a string
   * based on the convertFileUriToIscanComponents output, with the
   * tuple's elements separated by "|||||".
   */
  def convertFileUriToIscanComponentsWrapper(fileUri: String): String = {
    val tuple3 = convertFileUriToIscanComponents(fileUri)
    // For example "b.jar!/|||||/c/|||||2". Null components are written as "null".
    return(tuple3._1 + "|||||" + tuple3._2 + "|||||" + tuple3._3)
  }

  def tuple2ToList[T](t:(T,T)): List[T] = { List(t._1,t._2) }

  val InfoStruct = StructType (
    StructField("drel_uuid", StringType, true) ::
    StructField("dl_id", LongType, true) ::
    StructField("basename", StringType, true) ::
    StructField("extn", StringType, true) ::
    StructField("sha1", StringType, true) ::
    StructField("download_sha1", StringType, true) ::
    StructField("file_uri", StringType, true) ::
    StructField("file_uri_sha1", StringType, true) ::
    StructField("file_size", IntegerType, true) ::
    StructField("license_file_rank", IntegerType, true) :: 
    StructField("match_lic_uuid", StringType, true) ::
    StructField("archive_ctx", StringType, true) ::
    StructField("path", StringType, true) ::
    StructField("ac_depth", IntegerType, true) ::
    StructField("num_fwd_slashes", IntegerType, true) 
    :: Nil)

  /**
   * getUuidIndexFromSortedInfoStructArray - given the Info Array (of Structs)
   * return the index within the array that holds the uuid for the record
   * having the shortest, highest priority license file path.
   * @param structArr The collect_list of info structs
   * @return the array index of the record whose collect_uuid is to be used
   */
  def getUuidIndexFromSortedInfoStructArray(structArr: Seq[Row]): Int = {
    val origBuf = new Array[Row](structArr.size)
    val bufToSort = new Array[Row](structArr.size)
    var bufSorted = new Array[Row](structArr.size)
    var firstUuid: String = null
    var uuidIdx: Int = 0

    // Two copies are kept so that the sort does not disturb the original order, which the returned
    // index refers to.
    structArr.copyToArray(origBuf)
    structArr.copyToArray(bufToSort)

    //  Sort the info structs for this array
    bufSorted = bufToSort.sortBy { 
      r => (
        r.getAs[Int]("ac_depth"), 
        r.getAs[Int]("num_fwd_slashes"), 
        r.getAs[Int]("license_file_rank"),
        r.getAs[Long]("dl_id"), r.getAs[String]("match_lic_uuid")
      ) 
    }
    //  Copy only the uuid from the first sorted item into firstUuid
    firstUuid = bufSorted(0).getAs[String]("collect_uuid")
    //  Find the index of the first matching uuid from the original array
    uuidIdx = origBuf.indexWhere( _.getAs[String]("collect_uuid").equals(firstUuid))

    return(uuidIdx)
  }

  /**
   * getUUID - a method return wrapper for java.util.UUID's randomUUID
   */
  def getUUID() = randomUUID.toString

  /**
   * BadPathMap - a map of strings that when matched
   * exactly to one of the subpaths in a path, then
   * it will be concluded that the path is
   * not well-suited to be included in a KB scan
   */

  val BadPathMap = Map(
    "3rd party software" -> true,
    "3rd party source" -> true,
    "3rd-party" -> true,
    "3rd_party" -> true,
    "3rdparty" -> true,
    "dependencies" -> true,
    "include" -> true,
    "node_modules" -> true,
    "packages" -> true,
    "third party" -> true,
    "third party dependencies" -> true,
    "third-parties" -> true,
    "third-party" -> true,
    "third_parties" -> true,
    "third_party" -> true,
    "third_party_libraries" -> true,
    "third_party_libs" -> true,
    "thirdparty" -> true,
    "vendor" -> true,
    "wp-includes" -> true
  )

  /**
   * pathHasBadSubpath - split the submitted path on the forward slash
   * and look up each subpath in BadPathMap to determine if any subpath
   * is found to be bad.  I.e. exact match to subpath in BadPathMap
   */
  def pathHasBadSubpath(path: String): Boolean = {
    // The -1 limit keeps trailing empty segments. Matching is exact and case-sensitive, so
    // "/src/vendor/x" is flagged but "/src/Vendor/x" is not.
    path.split("\\/", -1).find(BadPathMap.contains(_)).isDefined
  }

  def logRow(fileUri: String, dlSha1sum: String, fileUriSha1: String): Boolean = {
    // numCalls is shared with logRowDlAudit, so logging happens on calls 0, 1000, 2000 and so on
    // across both methods combined.
    if ((numCalls % dampenFactor) == 0) {
      val msgStr = "logRow> dlSha1sum: " + dlSha1sum + "  fileUriSha1: " + fileUriSha1 + "\nfileUri: " + 
                   fileUri + "\n"
      log.info(msgStr)
    }
    numCalls += 1

    // The method always returns true, so it can sit inside a filter predicate without dropping
    // rows.
    return(true)
  }

  def logRowTest(sha1: String): Boolean = {
    val msgStr = "logRowTest> sha1: " + sha1 + "\n"
    log.info(msgStr)

    return(true)
  }

  /**
   * logRowDlAudit - routine to dampen and send to log.info a set of dl_audit input data fields:
   *                 def logRowDlAudit(dlSha1sum: String, channelId: Long, kbReleaseId: Long, channelReleaseId: Long, dlRelUuid: String, dlId: Long): Boolean
   */
  def logRowDlAudit(dlSha1sum: String, channelId: Long, kbReleaseId: Long, channelReleaseId: Long, dlRelUuid: String, dlId: Long): Boolean = {
    if ((numCalls % dampenFactor) == 0) {
      val msgStr = "logRow> dlSha1sum: " + dlSha1sum + "  channelId: " + channelId + "  kbReleaseId: " + kbReleaseId + "  channelReleaseId: " + channelReleaseId + "  dlRelUuid: " + dlRelUuid + "  dlId: " + dlId
      log.info(msgStr)
    }
    numCalls += 1

    return(true)
  }

  def isFingerprinterExtension(extn: String): Boolean = {
    val isFpExtn = FingerprinterSourceFileExtnMap.contains(extn)
    return(isFpExtn)
  }

  def isTrue(input: Any): Boolean = {
      input match {
        // Any non-Boolean input, including null, counts as false.
        case i: Boolean => return i
        case _ => return false
      }
  }
  
  def goLangAltForgeIdPathTransform(input: String, prefix: String): String = {
    val firstSlashIdx = input.indexOf("/")
    val lastSlashIdx  = input.lastIndexOf("/")
    // Keeps the text from the first slash up to, but not including, the last one.
    // "github.com/foo/bar/v2" with prefix "p" gives "p/foo/bar". With zero or one slash the slice
    // is empty and only the prefix is returned.
    val strSlice      = input.slice(firstSlashIdx, lastSlashIdx)
    val fullStr       = prefix + strSlice
    return(fullStr)
  }

  def isReallyNullStr(str: String): Boolean = {
    val strOpt = Option(str)

    // Only null gives true. An empty string gives false.
    if (strOpt.isEmpty) return(true) 
    else return(false)
  }
}
