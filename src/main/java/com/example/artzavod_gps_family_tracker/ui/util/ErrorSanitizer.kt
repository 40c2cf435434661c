/*
 * Turns raw error text or exceptions into user-facing messages. Blank text, SQL errors and
 * stack-trace-like text fall back to the default, database connection and server failures get
 * fixed wording, and other text passes through capped at 200 characters. The Throwable overload
 * only picks a message and delegates to the String overload, so every check runs in one place and
 * in the order written.
 */
package com.example.artzavod_gps_family_tracker.ui.util

object ErrorSanitizer {
    /**
     * Sanitizes an error message to remove sensitive technical details
     * before showing it to users.
     * 
     * @param errorMessage The raw error message (may contain technical details)
     * @param defaultMessage The fallback message if sanitization removes everything
     * @return A user-friendly error message
     */
    fun sanitize(errorMessage: String?, defaultMessage: String = "An error occurred"): String {
        if (errorMessage.isNullOrBlank()) return defaultMessage
        
        val message = errorMessage.trim()
        
        // Remove SQL-related details
        if (message.contains("SQLSTATE", ignoreCase = true) ||
            message.contains("SQL", ignoreCase = true) && 
            (message.contains("error", ignoreCase = true) || 
             message.contains("exception", ignoreCase = true) ||
             message.contains("constraint", ignoreCase = true) ||
             message.contains("foreign key", ignoreCase = true) ||
             message.contains("duplicate", ignoreCase = true))) {
            // The first matching check wins, so "SQL error: database timeout" gets the default
            // message, not the connection wording.
            return defaultMessage
        }
        
        // Database connection problems
        if (message.contains("database", ignoreCase = true) &&
            (message.contains("connection", ignoreCase = true) ||
             message.contains("timeout", ignoreCase = true))) {
            return "Connection error. Please try again."
        }
        
        // Remove stack traces (containing "at " and "Exception")
        if (message.contains("at ", ignoreCase = true) && 
            message.contains("Exception", ignoreCase = true)) {
            // Matching ignores case, so "That Exception" also counts, because "That" contains "at
            // ".
            return defaultMessage
        }
        
        // Remove HTTP status codes and technical details from API errors
        if (message.contains("500", ignoreCase = true) ||
            message.contains("Internal Server Error", ignoreCase = true)) {
            return "Server error. Please try again later."
        }
        
        // Other messages are kept as-is
        return if (message.length > 200) {
            // If message is too long, it might contain technical details
            message.take(200) + "..."
        } else {
            message
        }
    }
    
    /**
     * Sanitizes an exception message
     */
    fun sanitize(exception: Throwable?, defaultMessage: String = "An error occurred"): String {
        // A message-less exception falls back to its simple class name, e.g.
        // "NullPointerException", which passes every check and is shown as is; a null exception
        // gives the default.
        val message = exception?.message ?: exception?.javaClass?.simpleName
        return sanitize(message, defaultMessage)
    }
}
