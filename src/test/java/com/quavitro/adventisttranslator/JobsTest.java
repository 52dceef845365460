package com.quavitro.adventisttranslator;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Host host;

    @Before
    public void setUp() throws Exception {
        Murmur.start("pt-BR:BR", "en:US", "es:ES");
        host = new Host(Murmur.HOST, Murmur.PORT);
    }

    @After
    public void tearDown() throws Exception {
        Murmur.stop();
    }

    @Test
    public void listsLanguages() {
        MainActivity main = host.start();
        assertEquals(Arrays.asList("Português", "English", "Español"), Host.languages(main));
    }
}
