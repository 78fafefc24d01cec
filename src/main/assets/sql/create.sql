-- Schéma de la base locale mobisoins.db, exécuté par DatabaseHelper via SqlScriptReader
-- (à la création, puis de nouveau à chaque montée de version).
-- SqlScriptReader ignore les lignes commençant par --, les blocs /* */ et { } et les lignes vides,
-- puis recolle les lignes avec une espace entre elles et découpe sur ;
-- Types : identifiants numériques et booléens 0/1 en INTEGER, identifiants alphanumériques et dates en TEXT,
-- valeurs décimales en REAL.

CREATE TABLE IF NOT EXISTS Malades (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    id TEXT,
    ident INTEGER,
    nom_prenom TEXT,
    civilite TEXT,
    sexe TEXT,
    nom TEXT,
    prenom TEXT,
    adresse TEXT,
    infos_adresse TEXT,
    complement_adresse TEXT,
    commentaire_adresse TEXT,
    tel TEXT,
    tel_portable TEXT,
    age INTEGER,
    reseau_domicile INTEGER,
    cle_service INTEGER,
    gir INTEGER,
    ik INTEGER,
    avq INTEGER,
    med_nom TEXT,
    med_adresse TEXT,
    med_telpro TEXT,
    referent_nom TEXT,
    referent_telpro TEXT,
    situations TEXT,
    incomplete INTEGER,
    service_id TEXT,
    has_bmr INTEGER,
    date_naissance TEXT,
    beacon_id TEXT,
    numero_ipp TEXT,
    date_entree TEXT,
    date_dernier_ik TEXT,
    date_derniere_facturation TEXT
);

CREATE TABLE IF NOT EXISTS Infos (
    id INTEGER,
    label TEXT,
    data TEXT,
    Malades_id TEXT,
    alert INTEGER,
    comment TEXT,
    date_debut TEXT,
    date_fin TEXT,
    sous_categorie_id INTEGER
);

CREATE TABLE IF NOT EXISTS Entourages (
    id TEXT,
    nom_prenom TEXT,
    adresse TEXT,
    tel TEXT,
    tel_portable TEXT,
    lien TEXT,
    Malades_id TEXT,
    aidant_principal INTEGER,
    commentaire TEXT
);

CREATE TABLE IF NOT EXISTS IntervenantsPatient (
    id TEXT,
    patient_id TEXT,
    nom_prenom TEXT,
    fonction TEXT,
    adresse TEXT,
    telpro TEXT,
    remarques TEXT,
    type INTEGER
);

CREATE TABLE IF NOT EXISTS ReunionsPP (
    id INTEGER,
    patient_id TEXT,
    date TEXT,
    data TEXT,
    participants TEXT
);

CREATE TABLE IF NOT EXISTS TraitementsEnCours (
    id INTEGER,
    malade_id TEXT,
    libelle TEXT,
    date_ordo TEXT,
    date_debut TEXT,
    date_fin TEXT,
    date_renou TEXT,
    prescripteur TEXT,
    administration TEXT,
    remarques TEXT,
    dosage TEXT,
    affichage_posologie INTEGER,
    posologie TEXT,
    nb_comp TEXT,
    nb_matin TEXT,
    nb_midi TEXT,
    nb_apres_midi TEXT,
    nb_soir TEXT,
    nb_coucher TEXT,
    condition TEXT
);

CREATE TABLE IF NOT EXISTS SuivisMedicamenteux (
    id INTEGER,
    patient_id TEXT,
    service_id TEXT,
    date_suivi TEXT,
    realise INTEGER,
    type_personnel INTEGER,
    traitement TEXT,
    quantite TEXT,
    PlansDeSoins_id INTEGER
);

CREATE TABLE IF NOT EXISTS PlansDeSoins (
    id INTEGER,
    service_id TEXT,
    patient_id TEXT,
    date_debut TEXT,
    date_fin TEXT,
    duree TEXT,
    type INTEGER,
    type_personnel INTEGER,
    type_personnel_groupe INTEGER,
    libelle_personnel TEXT,
    descriptif TEXT,
    frequence TEXT,
    infos TEXT,
    soins TEXT,
    liberal_id TEXT,
    nom_liberal TEXT,
    traitement TEXT,
    administration TEXT,
    date_ordo TEXT,
    nom_prescripteur TEXT,
    prenom_prescripteur TEXT,
    condition TEXT
);

CREATE TABLE IF NOT EXISTS InfoSuivis (
    id INTEGER,
    Malades_id TEXT,
    user_libelle TEXT,
    date TEXT,
    disc_code INTEGER,
    evolution INTEGER,
    type INTEGER
);

CREATE TABLE IF NOT EXISTS Entretiens (
    id INTEGER,
    Malades_id TEXT,
    Services_id TEXT,
    Personnels_id TEXT,
    data TEXT,
    data_medicales TEXT,
    date TEXT,
    duree TEXT,
    evolution INTEGER,
    disc_code INTEGER,
    nomPersonnel TEXT,
    nomMedecin TEXT,
    suivi_infirmier INTEGER
);

CREATE TABLE IF NOT EXISTS Constantes (
    id INTEGER,
    Types_constante_id INTEGER,
    Malades_id TEXT,
    Users_id TEXT,
    date TEXT,
    value REAL,
    comment TEXT,
    ta_values TEXT
);

CREATE TABLE IF NOT EXISTS Types_constante (
    id INTEGER,
    libelle TEXT,
    minvalue REAL,
    maxvalue REAL,
    normalvalue REAL,
    unite TEXT,
    id_type_associe INTEGER,
    type_graph INTEGER,
    nbdecimal INTEGER,
    asurv INTEGER,
    ta_maximales TEXT,
    ta_minimales TEXT,
    ta_normales TEXT
);

CREATE TABLE IF NOT EXISTS Transmissions (
    id INTEGER,
    Cibles_id INTEGER,
    Malades_id TEXT,
    Services_id TEXT,
    sociale INTEGER,
    date TEXT,
    flag_update INTEGER
);

CREATE TABLE IF NOT EXISTS Donnees (
    id INTEGER,
    Transmissions_id INTEGER,
    texte TEXT,
    user_id TEXT,
    user_nomprenom TEXT,
    modifiant_id TEXT,
    modifiant_nomprenom TEXT,
    datetime_creation TEXT,
    datetime_modification TEXT
);

CREATE TABLE IF NOT EXISTS Donnees_has_DonneesStd (
    Donnees_Transmissions_id INTEGER,
    DonneesStd_id INTEGER
);

CREATE TABLE IF NOT EXISTS Actions (
    id INTEGER,
    Transmissions_id INTEGER,
    texte TEXT,
    user_id TEXT,
    user_nomprenom TEXT,
    modifiant_id TEXT,
    modifiant_nomprenom TEXT,
    datetime_creation TEXT,
    datetime_modification TEXT
);

CREATE TABLE IF NOT EXISTS Actions_has_ActionsStd (
    Actions_Transmissions_id INTEGER,
    ActionsStd_id INTEGER
);

CREATE TABLE IF NOT EXISTS Resultats (
    id INTEGER,
    Transmissions_id INTEGER,
    Actions_id INTEGER,
    ResultatsStd_id INTEGER,
    texte TEXT,
    user_id TEXT,
    user_nomprenom TEXT,
    modifiant_id TEXT,
    modifiant_nomprenom TEXT,
    datetime_creation TEXT,
    datetime_modification TEXT
);

CREATE TABLE IF NOT EXISTS Cibles (
    id INTEGER,
    libelle TEXT
);

CREATE TABLE IF NOT EXISTS Cibles_has_DonneesStd (
    Cibles_id INTEGER,
    DonneesStd_id INTEGER
);

CREATE TABLE IF NOT EXISTS Cibles_has_ActionsStd (
    Cibles_id INTEGER,
    ActionsStd_id INTEGER
);

CREATE TABLE IF NOT EXISTS DonneesStd (
    id INTEGER,
    libelle TEXT
);

CREATE TABLE IF NOT EXISTS ActionsStd (
    id INTEGER,
    libelle TEXT
);

CREATE TABLE IF NOT EXISTS ResultatsStd (
    id INTEGER,
    libelle TEXT
);

CREATE TABLE IF NOT EXISTS Plannings (
    id INTEGER,
    Users_id TEXT,
    etat INTEGER,
    vehicules_id TEXT
);

CREATE TABLE IF NOT EXISTS Evenements (
    id INTEGER,
    Services_id TEXT,
    Plannings_id INTEGER,
    Types_evenement_id INTEGER,
    etat INTEGER,
    notes TEXT,
    creneau INTEGER,
    creneau_min TEXT,
    creneau_max TEXT,
    horaire TEXT,
    horaire_plan TEXT,
    duree TEXT,
    duree_plan TEXT,
    nbkm REAL,
    nbkm_plan REAL,
    temps_transport TEXT,
    temps_transport_plan TEXT,
    gps_debut TEXT,
    gps_fin TEXT,
    user_id TEXT,
    Malades_id TEXT,
    libelle TEXT,
    type_personnel INTEGER,
    en_cours INTEGER,
    evenement_precedent_id INTEGER,
    user_libelle TEXT,
    warning INTEGER,
    vehicp INTEGER,
    start_beacon INTEGER,
    tournee_id INTEGER,
    date_seance_id INTEGER,
    seance_liberale INTEGER,
    cle_au_service INTEGER,
    vehicule_utilise TEXT,
    seance_liee INTEGER
);

CREATE TABLE IF NOT EXISTS Details (
    id INTEGER,
    Evenements_id INTEGER,
    etat INTEGER,
    comment TEXT,
    typesoin INTEGER,
    administration TEXT,
    traitement TEXT,
    Soins_id INTEGER,
    PlansDeSoins_id INTEGER,
    quantite TEXT,
    ponctuel INTEGER
);

CREATE TABLE IF NOT EXISTS Types_evenement (
    id INTEGER,
    libelle TEXT,
    paye INTEGER
);

CREATE TABLE IF NOT EXISTS Soins (
    id INTEGER,
    libelle TEXT,
    soin_inf INTEGER,
    Categories_soin_id INTEGER,
    natuqi_typer INTEGER,
    vcal_typer INTEGER,
    vcal_libe TEXT,
    cota_coeff REAL
);

CREATE TABLE IF NOT EXISTS Categories_soin (
    id INTEGER,
    libelle TEXT
);

CREATE TABLE IF NOT EXISTS Traitements (
    id INTEGER,
    libelle TEXT
);

CREATE TABLE IF NOT EXISTS Services (
    id TEXT,
    libelle TEXT,
    logiciel TEXT,
    filtrage_liste_patient INTEGER,
    geosoin INTEGER,
    transmissions INTEGER,
    transmissions_narratives INTEGER,
    constantes INTEGER,
    consommables INTEGER,
    mode_declaratif INTEGER,
    nfc INTEGER,
    messagerie INTEGER,
    telephone TEXT,
    email TEXT,
    km_obligatoire INTEGER,
    temp_astreinte TEXT,
    ged INTEGER,
    gps INTEGER,
    beacon_patient INTEGER,
    beacon_event INTEGER,
    beacon_patient_id TEXT,
    beacon_event_id TEXT,
    evaluations INTEGER,
    vehicules INTEGER,
    date_livraison_obligatoire INTEGER,
    bon_validation_auto INTEGER,
    utilise_dotnet INTEGER,
    utilise_externalisation_traitement INTEGER
);

CREATE TABLE IF NOT EXISTS Users (
    id TEXT,
    login TEXT,
    cle TEXT,
    nom_prenom TEXT,
    ws_version TEXT
);

CREATE TABLE IF NOT EXISTS Affectations (
    id INTEGER,
    personnel_id TEXT,
    service_id TEXT,
    type_personnel INTEGER,
    type_personnel_groupe INTEGER,
    liberal INTEGER,
    convention INTEGER,
    convention_date_debut TEXT,
    convention_date_fin TEXT
);

CREATE TABLE IF NOT EXISTS Droits (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    user_id TEXT,
    service_id TEXT,
    libelle TEXT,
    consultation INTEGER,
    insertion INTEGER,
    modification INTEGER,
    suppression INTEGER,
    modification_auteur INTEGER,
    suppression_auteur INTEGER,
    UNIQUE (user_id, service_id, libelle)
);

CREATE TABLE IF NOT EXISTS TypesPersonnel (
    id INTEGER,
    libelle TEXT,
    parent_id INTEGER
);

CREATE TABLE IF NOT EXISTS MessagesInternes (
    id INTEGER,
    user_id TEXT,
    expediteur TEXT,
    destinataire TEXT,
    patient_id TEXT,
    autres_destinataires TEXT,
    date_emission TEXT,
    titre TEXT,
    message TEXT,
    archive INTEGER,
    lu INTEGER,
    inbox INTEGER,
    outbox INTEGER,
    brouillon INTEGER,
    updated INTEGER
);

CREATE TABLE IF NOT EXISTS Commandes (
    id INTEGER,
    numero TEXT,
    service_id TEXT,
    user_id TEXT,
    malade_id TEXT,
    soignant_id TEXT,
    date_commande TEXT,
    date_validation TEXT,
    statut TEXT,
    description TEXT,
    urgent INTEGER,
    date_livr_souhaitee TEXT,
    modele INTEGER
);

CREATE TABLE IF NOT EXISTS ItemsDeCommande (
    id INTEGER,
    commande_id INTEGER,
    consommable_id INTEGER,
    quantite INTEGER,
    libelle TEXT,
    commentaire TEXT,
    conditionnement_id INTEGER,
    statut TEXT
);

CREATE TABLE IF NOT EXISTS Consommables (
    id INTEGER,
    categorie_id INTEGER,
    service_id TEXT,
    libelle TEXT,
    reference TEXT,
    coffre INTEGER
);

CREATE TABLE IF NOT EXISTS CategoriesConsommables (
    id INTEGER,
    parent_id INTEGER,
    libelle TEXT,
    service_id TEXT
);

CREATE TABLE IF NOT EXISTS Conditionnements (
    id INTEGER,
    libelle TEXT,
    quantite INTEGER,
    defaut INTEGER,
    ordre INTEGER,
    archive INTEGER,
    consommable_id INTEGER
);

CREATE TABLE IF NOT EXISTS Vehicules (
    id INTEGER,
    marque TEXT,
    type TEXT,
    immatriculation TEXT,
    service_id TEXT,
    libelle TEXT
);

CREATE TABLE IF NOT EXISTS Evaluations (
    id INTEGER,
    date_evaluation TEXT,
    id_type_evaluation TEXT,
    Malades_id TEXT,
    Services_id TEXT,
    score REAL,
    context TEXT,
    date_reevaluation TEXT,
    personnel TEXT,
    personnel_libelle TEXT,
    detail INTEGER,
    karnofsky_id TEXT
);

CREATE TABLE IF NOT EXISTS Types_evaluation (
    id TEXT,
    libelle TEXT,
    service_id TEXT,
    complexe INTEGER
);

CREATE TABLE IF NOT EXISTS Rubriques (
    id TEXT,
    libelle TEXT,
    typeEvaluationId TEXT,
    parent_id TEXT,
    ordre INTEGER,
    details TEXT
);

CREATE TABLE IF NOT EXISTS Reponses_possibles (
    id TEXT,
    libelle TEXT,
    coeff TEXT,
    id_rubrique TEXT,
    defaut INTEGER
);

CREATE TABLE IF NOT EXISTS Reponses_reelles (
    id INTEGER,
    evaluation_id INTEGER,
    sous_rubriques_id TEXT,
    commentaire TEXT
);

CREATE TABLE IF NOT EXISTS SeancesTraitement (
    id INTEGER,
    etat INTEGER,
    libelle TEXT,
    quantite TEXT,
    unite TEXT,
    a_traiter INTEGER,
    non_substituable INTEGER,
    stupefiant INTEGER,
    patient_id TEXT,
    service_id TEXT,
    administrateur_id TEXT,
    verificateur_id TEXT,
    seance_id INTEGER,
    plandesoin_id INTEGER,
    type_personnel_id INTEGER,
    condition_traitement_id INTEGER,
    mode_administration_id INTEGER,
    motif_refus_administration_id INTEGER,
    motif_refus_verification_id INTEGER,
    administration_ok INTEGER,
    verification_ok INTEGER,
    commentaire TEXT,
    commentaire_administration TEXT,
    commentaire_verification TEXT,
    resume_administrateur TEXT,
    resume_verificateur TEXT,
    date_seance TEXT,
    date_administration TEXT,
    date_verification TEXT,
    date_validation_medecin TEXT,
    date_validation_pharmacien TEXT,
    etat_validation_medecin INTEGER,
    etat_validation_pharmacien INTEGER,
    valid_medecin_id TEXT,
    valid_medecin_nom TEXT,
    valid_medecin_prenom TEXT,
    valid_pharmacien_id TEXT,
    valid_pharmacien_nom TEXT,
    valid_pharmacien_prenom TEXT
);

CREATE TABLE IF NOT EXISTS Traitements_AttributsPrescription (
    seance_traitement_id INTEGER,
    attribut_prescription_id INTEGER
);

CREATE TABLE IF NOT EXISTS AttributsPrescription (
    id INTEGER,
    libelle TEXT,
    archive INTEGER,
    service_id TEXT
);

CREATE TABLE IF NOT EXISTS ConditionsTraitement (
    id INTEGER,
    libelle TEXT,
    archive INTEGER
);

CREATE TABLE IF NOT EXISTS ThemesGED (
    id INTEGER,
    groupe_id INTEGER,
    libelle TEXT,
    service_id TEXT
);

CREATE TABLE IF NOT EXISTS FichiersGED (
    id INTEGER,
    patient_id TEXT,
    theme_id INTEGER,
    filename TEXT,
    path TEXT,
    date TEXT,
    envoye INTEGER
);

CREATE TABLE IF NOT EXISTS Markers (
    id INTEGER,
    last_synchro TEXT,
    nacate INTEGER,
    natuso INTEGER,
    typeve INTEGER,
    csttyp INTEGER,
    cibl INTEGER,
    dstd INTEGER,
    acti INTEGER,
    resu INTEGER,
    pema INTEGER,
    typerso INTEGER,
    tfev INTEGER
);

-- The single marker row (id 1) that DbMarkerDto updates column by column after each synchronisation
INSERT INTO Markers (id, last_synchro, nacate, natuso, typeve, csttyp, cibl, dstd, acti, resu, pema, typerso, tfev)
SELECT 1, NULL, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 WHERE NOT EXISTS (SELECT id FROM Markers WHERE id = 1);

CREATE TABLE IF NOT EXISTS Personnels (
    id TEXT,
    nom TEXT,
    prenom TEXT,
    tel_pro TEXT,
    email TEXT,
    email_interne TEXT,
    contact INTEGER,
    type_personnel_id INTEGER
);

CREATE TABLE IF NOT EXISTS MotifsRefus (
    id INTEGER,
    libelle TEXT,
    archive INTEGER
);

CREATE TABLE IF NOT EXISTS ModesAdministration (
    id INTEGER,
    libelle TEXT
);

CREATE TABLE IF NOT EXISTS Passages (
    id INTEGER,
    PlansDeSoins_id INTEGER,
    heure TEXT,
    heure_max TEXT,
    moment TEXT,
    creneau_obligatoire INTEGER,
    quantite TEXT,
    unite TEXT
);
