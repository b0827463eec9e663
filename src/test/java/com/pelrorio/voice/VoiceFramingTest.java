/*
 * Checks the byte formats of the voice client. These are the 44-byte WAV header written and read
 * by WavHeaderUtil, the read size of WavAudioInputStream in real-time mode, and the JSON and
 * binary frames built by MessageBuilder. Each message is packed to bytes and parsed back, so a
 * change to either the writer or the reader breaks the round trip.
 */
package com.pelrorio.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelrorio.voice.core.model.ResponseModel;
import com.pelrorio.voice.java.audio.WavAudioInputStream;
import com.pelrorio.voice.java.audio.WavHeader;
import com.pelrorio.voice.java.audio.WavHeaderFactory;
import com.pelrorio.voice.java.audio.WavHeaderUtil;
import com.pelrorio.voice.message.BytesMessage;
import com.pelrorio.voice.message.JsonMessage;
import com.pelrorio.voice.message.MessageBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceFramingTest {

    @Test
    public void wavHeaderRoundTripsAndRejectsOtherData() throws Exception {
        // A PCM16 mono header at 16000 Hz is 44 bytes long.
        byte[] bytes = WavHeaderUtil.write(WavHeaderFactory.createPCM16MonoHeader(16000));
        assertEquals(44, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        WavHeader header = WavHeaderUtil.read(new ByteArrayInputStream(bytes));
        assertEquals(16000, header.getSampleRate());
        // Byte rate is 16000 samples × 2 bytes × 1 channel = 32000, and block align is 2 bytes per
        // sample frame.
        assertEquals(32000, header.getByteRate());
        assertEquals(2, header.getBlockAlign());
        assertEquals(16, header.getBitsPerSample());
        assertEquals(1, header.getNumChannels());

        // Corrupting the RIFF tag must throw WavHeaderFactoryException. A 10-byte stream, too
        // short for a header, must throw it too.
        bytes[0] = 'X';
        try {
            WavHeaderUtil.read(new ByteArrayInputStream(bytes));
            fail();
        } catch (WavHeaderUtil.WavHeaderFactoryException expected) {
        }
        try {
            WavHeaderUtil.read(new ByteArrayInputStream(new byte[10]));
            fail();
        } catch (WavHeaderUtil.WavHeaderFactoryException expected) {
        }
        // In real time, a buffer smaller than 512 bytes is filled to its own size.
        bytes[0] = 'R';
        // 1000 zero bytes follow the header, so there is enough data to fill the 256-byte buffer.
        InputStream wav = new SequenceInputStream(new ByteArrayInputStream(bytes), new ByteArrayInputStream(new byte[1000]));
        assertEquals(256, new WavAudioInputStream(wav, true).read(new byte[256]));
    }

    @Test
    public void messagesAreFramedWithPathHeaders() throws Exception {
        ResponseModel sent = new ResponseModel();
        sent.fromJSON(new JSONObject("{\"action\":\"positive\",\"transcript\":\"yes\"}"));
        // A JSON message is packed and parsed again; the path constant VOICE_RESULT reads back as
        // "voice.result".
        JsonMessage received = JsonMessage.parse(MessageBuilder.json(JsonMessage.VOICE_RESULT, sent).pack());
        assertEquals("voice.result", received.getPath());
        assertEquals("positive", received.getModel(ResponseModel.class).getAction());
        assertEquals("yes", received.getModel(ResponseModel.class).getTranscript());

        // Binary: a 2-byte big-endian header length, the header block, then the payload.
        byte[] frame = MessageBuilder.audio(new byte[]{1, 2, 3}, MessageBuilder.AudioType.WAV).pack();
        // The header length is big-endian: bytes 0x00, 0x2A give 42.
        int length = ((frame[0] & 0xFF) << 8) + (frame[1] & 0xFF);
        String headers = new String(frame, 2, length, StandardCharsets.UTF_8);
        assertEquals(true, headers.contains("Path: audio.data\r\n") && headers.contains("Content-Type: audio/wav\r\n") && headers.endsWith("\r\n\r\n"));
        // The payload follows the header block unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(frame, 2 + length, frame.length));
        byte[] end = MessageBuilder.audioEnd(MessageBuilder.AudioType.WAV).pack();
        // An end frame carries no payload, so its length is just 2 plus the header length.
        assertEquals(2 + ((end[0] & 0xFF) << 8) + (end[1] & 0xFF), end.length);
        // Parsed, both frames give back what was packed.
        assertArrayEquals(frame, BytesMessage.parse(frame).pack());
        assertArrayEquals(end, BytesMessage.parse(end).pack());
    }
}
