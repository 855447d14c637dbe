// Stand-in for Expo's coded exceptions: a rejection's code and message as JavaScript sees them.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost", null)
}
