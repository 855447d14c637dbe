// Stand-in for ARCore's exceptions (com.google.ar.core.exceptions), the two the project catches or declares.
package com.google.ar.core.exceptions

/** Thrown when a frame's data (here: depth on the first frame after a resume) is not ready yet. */
class NotYetAvailableException(message: String? = null) : Exception(message)

/** Thrown by Session.startRecording when the dataset file cannot be opened or recording is running. */
class RecordingFailedException(message: String? = null) : Exception(message)
