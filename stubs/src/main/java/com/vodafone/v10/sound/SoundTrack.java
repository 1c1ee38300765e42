// A plain stand-in for the Vodafone (V10) SoundTrack phone API, which no registry serves: empty,
// as GoToHell only names the type.
package com.vodafone.v10.sound;

public class SoundTrack {
}
