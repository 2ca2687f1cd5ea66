/*
 * Process-wide record of the last verification challenge outcome; only Unknown exists.
 */
package core

enum class ChallengeOutcomeType { Unknown }

object HumanVerificationState {
    var lastChallengeType: ChallengeOutcomeType? = null
}
