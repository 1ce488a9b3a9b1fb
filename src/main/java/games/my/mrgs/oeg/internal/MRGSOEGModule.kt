/*
 * Registers the OEG module with MRGS and reports a fixed version and build. On init it requests
 * this module's diagnostic info and installs a new OegVerifier as the delegate behind the MRGSOEG
 * singleton.
 */
package games.my.mrgs.oeg.internal

import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.internal.MRGSModule
import games.my.mrgs.internal.MRGSModules
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.oeg.MRGSOEG
import org.json.JSONObject

internal class MRGSOEGModule : MRGSModule {

    override fun getVersion(): String = "6.38.2"

    override fun getBuild(): String = 11441.toString()

    override fun getVersionString(): String = "6.38.2:" + 11441

    override fun getName(): String = MRGSModules.OEG.moduleName

    override fun init(service: MRGService?, params: MRGServiceParams?, moduleParams: Map<Class<out MRGSModuleParams>, MRGSModuleParams>?, jsonParams: Map<String, JSONObject>?): Boolean {
        MRGSIntegrationCheck.getDiagnosticInfo(MRGSOEGDiagnosticInfo::class.java)
        (MRGSOEG.getInstance() as DelegatingOegVerifier).delegate = OegVerifier()
        return true
    }
}
