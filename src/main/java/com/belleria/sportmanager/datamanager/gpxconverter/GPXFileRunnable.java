/*
 * Parses GPX input, writes it out as a JSON route file, and reports the outcome to an optional
 * listener. run calls GpxXmlParser; on success it writes the parser's m_GPXData through
 * GPXToJSONFile into the input's output folder and reports success, or writeFileFail when no path
 * came back. The outofLimit status and any other status map to their own listener methods. With
 * null input, run does nothing.
 */
package com.belleria.sportmanager.datamanager.gpxconverter;

import android.text.TextUtils;

import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXInputData;
import com.belleria.sportmanager.datamanager.gpxconverter.datamodel.GPXOutputData;
import com.belleria.sportmanager.datamanager.gpxconverter.dataparser.GpxXmlParser;

public class GPXFileRunnable implements Runnable {

    private GPXInputData m_GPXInputData = null;
    private GPXListener m_GPXListener = null;

    public GPXFileRunnable(GPXInputData gpxInputData) {

        m_GPXInputData = gpxInputData;
    }

    /**
     * Must be set before run for any outcome to be delivered; without a listener, results are
     * discarded.
     */
    public void setListener(GPXListener gpxListener) {
        this.m_GPXListener = gpxListener;
    }

    public void run() {

        if ( m_GPXInputData != null ) {
            try {
                final GpxXmlParser parser = new GpxXmlParser();
                GPXStatus status = parser.parser(m_GPXInputData);

                if ( status == GPXStatus.success ) {

                    final GPXToJSONFile GPXToFile = new GPXToJSONFile();
                    // write returns null on any failure, which TextUtils.isEmpty treats as empty,
                    // leading to writeFileFail.
                    final String filePath = GPXToFile.write(parser.m_GPXData, m_GPXInputData.outputFolderPath, m_GPXInputData.getDefaultRouteName());

                    // Built before the path is checked, but it reaches the listener only when the
                    // path is non-empty.
                    GPXOutputData outputData = new GPXOutputData(parser.m_GPXData, filePath);

                    if ( m_GPXListener != null ) {
                        if ( !TextUtils.isEmpty(filePath) ) {
                            m_GPXListener.success(outputData);
                        } else {
                            m_GPXListener.writeFileFail(m_GPXInputData);
                        }
                    }

                } else if ( status == GPXStatus.outofLimit ) {
                    if ( m_GPXListener != null ) {
                        m_GPXListener.outofLimit(m_GPXInputData);
                    }
                } else {
                    if ( m_GPXListener != null ) {
                        m_GPXListener.parserFail(m_GPXInputData);
                    }
                }

            } catch ( Exception e ) {
                // An exception from the parser, the writer or a listener method is only printed,
                // and no further listener method is called.
                e.printStackTrace();
            }
        }

    }

}
