/* Stand-in for the host platform: the channels a message can be sent through. */
package kd.bos.message.api;

public enum MessageChannels {
    /** e-mail */
    EMAIL,
    /** short message to a phone */
    SMS,
    /** the platform's own message center */
    MC
}
