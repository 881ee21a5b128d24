/*
 * Checks the text sidecar that ID3TagWriter writes beside an audio file, named by appending
 * ".meta" to the audio path. Neither test creates the audio file itself.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.model.TranscriptionResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ID3TagWriterTest {

    @Test
    void writeTagsFillsDefaultsForNullFields(@TempDir Path dir) throws Exception {
        File audio = dir.resolve("song.mp3").toFile();
        // All-null fields give an empty title, the default artist and album, and the language
        // "auto".
        ID3TagWriter.writeTags(audio, null, null, null, null);
        String meta = Files.readString(dir.resolve("song.mp3.meta"));
        assertTrue(meta.contains("File: song.mp3\nTitle: \nArtist: AudioManager\n"
                + "Album: Transcriptions\nLanguage: auto\n"), meta);
    }

    @Test
    void writeTagsFromTranscriptionTakesTitleAndLanguage(@TempDir Path dir) throws Exception {
        // With two dots in the name, only the final extension is dropped, so the title is
        // "talk.part1".
        File audio = dir.resolve("talk.part1.wav").toFile();
        TranscriptionResult result = new TranscriptionResult();
        // The result's language replaces the "auto" default.
        result.setLanguage("de");
        ID3TagWriter.writeTagsFromTranscription(audio, result);
        String meta = Files.readString(dir.resolve("talk.part1.wav.meta"));
        assertTrue(meta.contains("Title: talk.part1\n") && meta.contains("Language: de\n"), meta);
    }
}
